package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner (Google Mobile Ads, not rebuilt here): it loads no ad.
 */
public class AdView extends View {
	private AdListener iAdListener = null;

	public AdView(Context context) { super(context); }

	public void destroy() {}

	public void loadAd(AdRequest request) { if (iAdListener != null) iAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); }

	public void setAdListener(AdListener listener) { iAdListener = listener; }

	public void setAdUnitId(String adUnitId) {}
}
