/*
 * Logs, for the activity it was built with, whether a banner ad loaded or failed, naming the
 * activity by its local class name and adding the error code the ads library passes on failure.
 */
package com.briravex.notificationsmanager;

import android.app.Activity;

import com.briravex.utilities.LogUtilities;
import com.google.android.gms.ads.AdListener;

/**
 * Hears whether the banner of an activity loaded an ad.
 */
public class AdLoadedListener extends AdListener {
	private final Activity iActivity;

	public AdLoadedListener(Activity activity) { iActivity = activity; }

	/**
	 * Logs only; nothing here loads the banner again.
	 */
	@Override
	public void onAdFailedToLoad(int errorCode) { LogUtilities.show(this, String.format("No ad loaded for %s (error %d)", iActivity.getLocalClassName(), errorCode)); }

	@Override
	public void onAdLoaded() { LogUtilities.show(this, String.format("Ad loaded for %s", iActivity.getLocalClassName())); }
}
