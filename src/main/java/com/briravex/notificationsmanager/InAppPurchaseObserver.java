/*
 * Keeps two billing states: whether the pro version is bought and whether it can be bought. It
 * reads both when constructed and registers itself as the billing listener. onBillingStateChanged
 * reads both again and broadcasts an intent only for a state that changed.
 */
package com.briravex.notificationsmanager;

import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBilling;

/**
 * Follows the store's billing. It broadcasts ACTION_PRO_VERSION_STATE_CHANGED when the pro version
 * becomes bought or not, and ACTION_BILLING_AVAILABILITY_STATE_CHANGED when whether it can be
 * bought changes.
 */
public class InAppPurchaseObserver implements InAppBilling.OnBillingStateChangedListener {
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
	static final String PRO_VERSION_SKU = "pro_version";

	private final Context iContext;
	private boolean iProVersionBought;
	private boolean iCanBuyProVersion;

	InAppPurchaseObserver(Context context) {
		iContext = context;
		iProVersionBought = InAppBilling.isPurchased(context, PRO_VERSION_SKU);
		// The pro version counts as buyable only while billing is available and it is not already
		// bought.
		iCanBuyProVersion = InAppBilling.isBillingAvailable(context) && !iProVersionBought;
		InAppBilling.setOnBillingStateChangedListener(this);
	}

	public boolean canBuyProVersion() { return iCanBuyProVersion; }

	public boolean isProVersionBought() { return iProVersionBought; }

	@Override
	public void onBillingStateChanged() {
		boolean bought = InAppBilling.isPurchased(iContext, PRO_VERSION_SKU);
		boolean canBuy = InAppBilling.isBillingAvailable(iContext) && !bought;
		// Comparing with the cached value keeps repeated callbacks silent. A purchase flips bought
		// from false to true and canBuy from true to false, so it sends both broadcasts.
		if (bought != iProVersionBought) {
			iProVersionBought = bought;
			iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED));
		}
		if (canBuy != iCanBuyProVersion) {
			iCanBuyProVersion = canBuy;
			iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED));
		}
	}
}
