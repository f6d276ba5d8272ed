package com.briravex.utilities;

/**
 * Parses stored and typed numbers. Surrounding blanks are ignored; any other text throws
 * NumberFormatException.
 */
public class NumberUtilities {
	public static int parseInt(String value) { return Integer.parseInt(value.trim()); }

	public static long parseLong(String value) { return Long.parseLong(value.trim()); }
}
