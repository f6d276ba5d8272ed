/*
 * Tracks whether the phone is idle by keeping one boolean in a private preferences file. The file
 * is written on each phone state broadcast and read by isPhoneIdle and inCall. Boot and shutdown
 * remove the key. Because a missing key reads as idle, a fresh start assumes no call until a new
 * state arrives.
 */
package com.briravex.notificationsmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.briravex.utilities.LogUtilities;

public class PhoneCallStateChangedReceiver extends BroadcastReceiver {
	private static final String PREFERENCES_FILENAME = "phone-state";
	private static final String PHONE_IDLE_KEY = "phone-idle";
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}
	
	public static boolean inCall(Context context) {
		return !isPhoneIdle(context);
	}
	
	public static boolean isPhoneIdle(Context context) {
		return getPreferences(context).getBoolean(PHONE_IDLE_KEY, true);
	}
	
	public static void onBootCompleted(Context context) {
		getPreferences(context).edit().remove(PHONE_IDLE_KEY).commit();
	}
	
	public static void onShutdownStarted(Context context) {
		getPreferences(context).edit().remove(PHONE_IDLE_KEY).commit();
	}
	
	@Override
	synchronized public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtilities.show(this, String.format("Received event '%s'", action));
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
        	getPreferences(context).edit().putBoolean(PHONE_IDLE_KEY, TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))).commit();
        else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) onBootCompleted(context);
        else if (Intent.ACTION_SHUTDOWN.equals(action)) onShutdownStarted(context);
	}
}
