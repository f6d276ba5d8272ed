package com.briravex.utilities;

import android.util.Log;

/**
 * Writes to the system log, tagged with the simple name of the caller's class (the object's, or
 * the class given).
 */
public class LogUtilities {
	private static String getTag(Object object) {
		Class<?> objectClass = (object instanceof Class) ? (Class<?>) object : object.getClass();
		return objectClass.getSimpleName().isEmpty() ? objectClass.getName() : objectClass.getSimpleName();
	}

	public static void show(Object object, String message) { Log.d(getTag(object), message); }

	public static void show(Object object, Exception exception) { Log.e(getTag(object), exception.toString(), exception); }
}
