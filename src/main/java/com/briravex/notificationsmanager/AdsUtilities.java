package com.briravex.notificationsmanager;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The ads that free users see: a banner for each activity, and full-screen ads before some
 * screens. Pro users get none.
 */
public class AdsUtilities {
	private static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
	private static final Map<Activity, AdView> iBanners = new WeakHashMap<Activity, AdView>();

	public static void destroyAds(Activity activity) {
		AdView banner = iBanners.remove(activity);
		if (banner != null) banner.destroy();
	}

	/**
	 * Null for pro users.
	 */
	public static InterstitialAd loadInterstitialAd(Activity activity, String adUnitId) {
		InterstitialAd ad = null;
		if (!Main.getInstance().hasPayedFor()) {
			ad = new InterstitialAd(activity);
			ad.setAdUnitId(adUnitId);
			ad.loadAd(new AdRequest.Builder().build());
		}
		return ad;
	}

	public static void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		if (Main.getInstance().hasPayedFor()) destroyAds(activity);
		else if (!iBanners.containsKey(activity)) {
			AdView banner = new AdView(activity);
			banner.setAdUnitId(BANNER_AD_UNIT_ID);
			banner.setAdListener(listener);
			banner.loadAd(new AdRequest.Builder().build());
			iBanners.put(activity, banner);
		}
	}

	/**
	 * The listener's onAdClosed opens the next screen: when no ad shows, it is called at once.
	 */
	public static void showInterstitialAd(Activity activity, InterstitialAd ad, AdListener listener) {
		if ((ad != null) && ad.isLoaded() && !Main.getInstance().hasPayedFor()) {
			ad.setAdListener(listener);
			ad.show();
		} else listener.onAdClosed();
	}
}
