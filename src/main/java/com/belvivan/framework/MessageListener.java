package com.belvivan.framework;

/**
 * Told of text messages that went out (or came in) and of those that failed.
 */
public interface MessageListener {

	public void messageRecieved(String number, String message);

	public void messageFailed(String number, String message, String error);
}
