/*
 * Imitates Google Play services' client: connect() calls onConnected synchronously with a null
 * hint, unlike the real client, which connects asynchronously.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' client (not served here): connect succeeds at once and
 * tells the connection callbacks.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final ConnectionCallbacks iConnectionCallbacks;
	private boolean iConnected = false;

	private GoogleApiClient(ConnectionCallbacks connectionCallbacks) { iConnectionCallbacks = connectionCallbacks; }

	public void connect() {
		iConnected = true;
		if (iConnectionCallbacks != null) iConnectionCallbacks.onConnected(null);
	}

	public void disconnect() { iConnected = false; }

	public boolean isConnected() { return iConnected; }

	public boolean isConnecting() { return false; }

	public static class Builder {
		private ConnectionCallbacks iConnectionCallbacks = null;

		public Builder(Context context) {}

		public Builder addApi(Api api) { return this; }

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			iConnectionCallbacks = callbacks;
			return this;
		}

		/**
		 * The listener is discarded, so it is never called.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

		public GoogleApiClient build() { return new GoogleApiClient(iConnectionCallbacks); }
	}
}
