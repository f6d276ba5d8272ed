package com.google.android.gms.wearable;

/**
 * Stand-in for a wearable device connected to the phone (Google Play services, not served here).
 */
public interface Node {
}
