/*
 * Callback that HandlerListener.sendText accepts to report one text's outcome.
 */
package com.belvivan.belvivan.util;

public interface ExtMessageSendResult 
{
	public void onMessageFailed(String phoneNumber, String message);
	public void onMessageSent(String phoneNumber, String message, int partCount);
}
