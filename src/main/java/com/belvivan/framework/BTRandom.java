package com.belvivan.framework;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random numbers and random strings, e.g. for reference ids and temporary file names.
 */
public class BTRandom {

	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new SecureRandom();

	/**
	 * A string of the given length drawn from chars, or from letters and digits when chars is null.
	 */
	public static String RndString(int length, String chars) {
		String pool = chars == null ? ALPHANUMERIC : chars;
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(pool.charAt(random.nextInt(pool.length())));
		}
		return builder.toString();
	}

	/**
	 * A number from min (inclusive) to max (exclusive), or min when they are equal.
	 */
	public static int RndInt(int min, int max) {
		if (max == min) {
			return min;
		}
		return random.nextInt(max - min) + min;
	}
}
