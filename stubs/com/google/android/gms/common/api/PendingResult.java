package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result (not served here): the result is already
 * there and reaches the callback at once.
 */
public class PendingResult<R> {
	private final R iResult;

	public PendingResult(R result) { iResult = result; }

	public void setResultCallback(ResultCallback<? super R> callback) { callback.onResult(iResult); }
}
