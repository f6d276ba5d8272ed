package com.briravex.utilities;

import java.util.List;

public class StringUtilities {
	public static boolean isLong(String value) {
		try {
			NumberUtilities.parseLong(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Joins values[first] to values[last], both included, so a last before first gives "".
	 */
	public static String join(String[] values, String separator, int first, int last) {
		StringBuilder result = new StringBuilder();
		for (int i = first; i <= last; i++) result.append((i > first) ? separator : "").append(values[i]);
		return result.toString();
	}

	/**
	 * The last two values are joined with lastSeparator: "a, b and c".
	 */
	public static String join(List<String> values, String separator, String lastSeparator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.size(); i++) result.append((i == 0) ? "" : ((i == values.size() - 1) ? lastSeparator : separator)).append(values.get(i));
		return result.toString();
	}

	/**
	 * A value longer than maxLength is cut to maxLength characters, the last of them an ellipsis.
	 */
	public static String reduce(String value, int maxLength) {
		return ((value != null) && (value.length() > maxLength)) ? value.substring(0, maxLength - 1) + "\u2026" : value;
	}

	public static long[] toLongs(String[] values) {
		long[] result = new long[values.length];
		for (int i = 0; i < values.length; i++) result[i] = NumberUtilities.parseLong(values[i]);
		return result;
	}
}
