/*
 * Reacts to package broadcasts. Any app being added, changed or removed calls
 * ApplicationsSelectionDialog.clear(). When this app itself is replaced, it restarts MainService,
 * but only if the stored service-enabled flag is true.
 */
package com.briravex.notificationsmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.utilities.LogUtilities;

public class PackagesUpdatedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        LogUtilities.show(this, String.format("Received event %s", action));
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action))
        	ApplicationsSelectionDialog.clear();
        else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
        	if (ApplicationPreferences.getBoolean(context, "service-enabled", false))
        		MainService.setState(context, true);
	}
}
