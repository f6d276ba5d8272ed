package com.google.android.gms.common.api;

/**
 * Stand-in for a Google Play services API (not served here).
 */
public class Api {
}
