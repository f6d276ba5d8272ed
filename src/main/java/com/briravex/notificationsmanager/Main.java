package com.briravex.notificationsmanager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.android.vending.billing.InAppBilling;
import com.briravex.licensing.RegistrationServer;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.TimeUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: start-up, the runtime permissions, and the pro version (a valid registration
 * key, or a purchase in the store).
 */
public class Main extends Application {
	private static final int PERMISSIONS_REQUEST_CODE = 201;
	private static final int BUY_PRO_VERSION_REQUEST_CODE = 202;
	/**
	 * The dangerous permissions that the app's parts use: the phone state for the in-call rule,
	 * the accounts for the registration.
	 */
	private static final String[] RUNTIME_PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS };

	private static Main iInstance = null;

	private InAppPurchaseObserver iInAppPurchaseObserver;
	private boolean iPermissionsRequested = false;
	private boolean iRunnableChecked = false;

	public static Main getInstance() { return iInstance; }

	/**
	 * An alarm that no observer took, because the process was restarted since it was scheduled.
	 */
	public static void onNotNotifiedAlarm(Context context, String action, long time) {
		LogUtilities.show(Main.class, String.format("Alarm %s received at %s with no observer", action, TimeUtilities.getTimeString(time)));
		if (ApplicationPreferences.getBoolean(context, ApplicationPreferences.SERVICE_ENABLED_KEY, ApplicationPreferences.SERVICE_ENABLED_DEFAULT)) MainService.setState(context, true);
	}

	public void buyProVersion(Activity activity) { InAppBilling.purchase(activity, InAppPurchaseObserver.PRO_VERSION_SKU, BUY_PRO_VERSION_REQUEST_CODE); }

	public boolean canBuyProVersion() { return iInAppPurchaseObserver.canBuyProVersion(); }

	/**
	 * Asks once for the runtime permissions that are missing. isRunnableChecked is true when none
	 * is missing, or once the user has answered.
	 */
	public boolean checkRunnable(Activity activity) {
		if (!iRunnableChecked && !iPermissionsRequested) {
			List<String> missing = new ArrayList<String>();
			for (String permission : RUNTIME_PERMISSIONS) if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
			if (missing.isEmpty()) iRunnableChecked = true;
			else {
				iPermissionsRequested = true;
				activity.requestPermissions(missing.toArray(new String[missing.size()]), PERMISSIONS_REQUEST_CODE);
			}
		}
		return true;
	}

	public String[] getRegistrationAvailableAccounts() {
		Account[] accounts = AccountManager.get(this).getAccounts();
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
		return names;
	}

	public boolean hasPayedFor() { return iInAppPurchaseObserver.isProVersionBought() || isRegistrationKeyValid(); }

	public boolean isRegistrationKeyValid() {
		String account = ApplicationPreferences.getString(this, ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY, null);
		String key = ApplicationPreferences.getString(this, ApplicationPreferences.PRO_VERSION_KEY, null);
		return (account != null) && (key != null) && RegistrationServer.isKeyValid(account, key);
	}

	public boolean isRunnableChecked() { return iRunnableChecked; }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BUY_PRO_VERSION_REQUEST_CODE) iInAppPurchaseObserver.onBillingStateChanged();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
		ApplicationPreferences.initialize(this);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		LogUtilities.show(this, "Class created");
	}

	/**
	 * True when the answer is to this class's request, so that the activity initializes again.
	 */
	public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != PERMISSIONS_REQUEST_CODE) return false;
		iPermissionsRequested = false;
		iRunnableChecked = true;
		return true;
	}
}
