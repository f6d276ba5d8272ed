package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (Google Mobile Ads, not rebuilt here).
 */
public abstract class AdListener {
	public void onAdClosed() {}

	public void onAdFailedToLoad(int errorCode) {}

	public void onAdLoaded() {}
}
