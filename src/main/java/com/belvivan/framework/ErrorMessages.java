package com.belvivan.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbered error messages reported by the web components.
 */
public class ErrorMessages {

	/** The request broke the HTTP protocol (ClientProtocolException). */
	public static final int ERROR_WEB_PROTOCOL = 1201;
	/** The connection failed while sending or reading (IOException). */
	public static final int ERROR_WEB_IO = 1202;
	/** The server could not be found or answered with an error status. */
	public static final int ERROR_WEB_NO_RESPONSE = 1203;

	private static final Map<Integer, String> messages = new HashMap<Integer, String>();

	static {
		messages.put(ERROR_WEB_PROTOCOL, "The web request failed because of an HTTP protocol error.");
		messages.put(ERROR_WEB_IO, "The web request failed because of a network error.");
		messages.put(ERROR_WEB_NO_RESPONSE, "Unable to get a response from the server.");
	}

	/**
	 * The message for the error number, with messageArgs filled into its format. An unknown
	 * number gives "Error <number>".
	 */
	public static String formatMessage(int errorNumber, Object[] messageArgs) {
		String format = messages.get(errorNumber);
		if (format == null) {
			return "Error " + errorNumber;
		}
		return String.format(format, messageArgs);
	}
}
