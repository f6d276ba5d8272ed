/*
 * Base receiver that registers itself with a context for a set of filters and unregisters itself
 * in one step. It tracks whether it is registered, so repeated enable or disable calls do nothing.
 * Subclasses hook onEnabled and onDisabled, which run after the state changes.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
    protected final Context iContext;
    private boolean iEnabled = false;

    public EnhancedBroadcastReceiver(Context context) { iContext = context; }

    public void disable() {
        if (iEnabled) {
            iContext.unregisterReceiver(this);
            iEnabled = false;
            onDisabled();
        }
    }
    
    /**
     * Each entry is either an action string, which is wrapped in its own IntentFilter, or an
     * IntentFilter. Other objects are skipped, and the receiver is marked enabled even if nothing
     * was registered.
     */
    public void enable(Object[] intentFilters) { // String, IntentFilter, ...
        if (! iEnabled) {
        	for (Object object : intentFilters) {
        		if (object instanceof String) object = new IntentFilter((String) object);
        		if (object instanceof IntentFilter) iContext.registerReceiver(this, (IntentFilter) object);
        	}
            iEnabled = true;
            onEnabled();
        }
    }

    public boolean isEnabled() { return iEnabled; }

    protected void onDisabled() {}

    protected void onEnabled() {}
    
}
