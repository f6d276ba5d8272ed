/*
 * Looks up an installed app's icon by package name and returns null instead of throwing when the
 * lookup fails.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PackageManagerUtilities {
	/**
	 * Null when the package is not installed.
	 */
	public static Drawable getApplicationIcon(Context context, String packageName) {
		try {
			return context.getPackageManager().getApplicationIcon(packageName);
		} catch (Exception e) {
			LogUtilities.show(PackageManagerUtilities.class, e);
			return null;
		}
	}
}
