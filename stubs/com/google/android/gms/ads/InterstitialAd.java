package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad service's full-screen ad (Google Mobile Ads, not rebuilt here): it loads no
 * ad, so it is never loaded and shows nothing.
 */
public class InterstitialAd {
	private AdListener iAdListener = null;

	public InterstitialAd(Context context) {}

	public boolean isLoaded() { return false; }

	public void loadAd(AdRequest request) { if (iAdListener != null) iAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); }

	public void setAdListener(AdListener listener) { iAdListener = listener; }

	public void setAdUnitId(String adUnitId) {}

	public void show() {}
}
