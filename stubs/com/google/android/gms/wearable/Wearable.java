package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wearable API (Google Play services, not served here), for a phone with no
 * wearable: no node is ever connected.
 */
public class Wearable {
	public static final Api API = new Api();

	public static final NodeApi NodeApi = new NodeApi() {
		@Override
		public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
			return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
				@Override
				public List<Node> getNodes() { return new ArrayList<Node>(); }
			});
		}
	};
}
