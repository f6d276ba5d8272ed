package com.google.android.gms.ads;

/**
 * Stand-in for an ad request of the ad service (Google Mobile Ads, not rebuilt here).
 */
public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() { return new AdRequest(); }
	}
}
