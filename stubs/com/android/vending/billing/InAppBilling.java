package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the store's in-app billing service (Google Play, not rebuilt here). The store can
 * sell and nothing is bought: a purchase screen ends unbought. Only a test's own call to
 * setPurchased changes that, and the listener hears of it.
 */
public class InAppBilling {
	public interface OnBillingStateChangedListener {
		void onBillingStateChanged();
	}

	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";

	private static boolean iPurchased = false;
	private static OnBillingStateChangedListener iListener = null;

	public static boolean isBillingAvailable(Context context) { return true; }

	public static boolean isPurchased(Context context, String sku) { return iPurchased; }

	/**
	 * Opens the store's purchase screen; its answer comes back to the activity's onActivityResult.
	 */
	public static void purchase(Activity activity, String sku, int requestCode) {
		activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
	}

	public static void setOnBillingStateChangedListener(OnBillingStateChangedListener listener) { iListener = listener; }

	/**
	 * For tests only.
	 */
	public static void setPurchased(boolean purchased) {
		iPurchased = purchased;
		if (iListener != null) iListener.onBillingStateChanged();
	}
}
