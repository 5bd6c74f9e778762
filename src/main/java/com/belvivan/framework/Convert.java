package com.belvivan.framework;

/**
 * Converts stored values (strings or boxed values) to primitives. A null or unparsable value
 * gives the default: 0 unless one is passed, and false for booleans.
 */
public class Convert {

	public static int toInt(Object value) {
		return toInt(value, 0);
	}

	public static int toInt(Object value, int defaultValue) {
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long toLong(Object value) {
		return toLong(value, 0L);
	}

	public static long toLong(Object value, long defaultValue) {
		try {
			return Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * True only for "true" in any case, e.g. a stored Boolean.TRUE or the string "True".
	 */
	public static boolean toBoolean(Object value) {
		return Boolean.parseBoolean(String.valueOf(value).trim());
	}
}
