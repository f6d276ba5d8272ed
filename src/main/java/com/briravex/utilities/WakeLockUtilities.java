/*
 * Creates and acquires a PowerManager wake lock and later releases it, logging any failure.
 * acquire returns null when creation or acquisition fails, and release ignores null, so its result
 * can always be passed back.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	public static PowerManager.WakeLock acquire(Context context, int type, String tag) {
		PowerManager.WakeLock instance = null;
		try {
			PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			instance =  manager.newWakeLock(type, tag);
			instance.acquire();
		} catch (java.lang.Exception e) { LogUtilities.show(WakeLockUtilities.class, e); instance = null; }
		return instance;
	}
	
	public static void release(final PowerManager.WakeLock instance) {
		try {
			if (instance != null) instance.release();
		} catch (java.lang.Exception e) { LogUtilities.show(WakeLockUtilities.class, e); }
	}
}
