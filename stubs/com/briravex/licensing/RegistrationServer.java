package com.briravex.licensing;

/**
 * Stand-in for the licence server that checks registration keys (not to be had here): it refuses
 * every key.
 */
public class RegistrationServer {
	public static boolean isKeyValid(String account, String key) { return false; }
}
