/*
 * Possible outcomes of a send attempt, one constant for each.
 */
package com.belvivan.belvivan.sms;

public enum SendResult {
	SENT,
	DEBUG,
	OVER_LIMIT,
	EXTENSION,
	ERROR,
	NO_TELEPHONY
}
