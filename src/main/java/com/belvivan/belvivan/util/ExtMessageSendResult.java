package com.belvivan.belvivan.util;

public interface ExtMessageSendResult 
{
	public void onMessageFailed(String messageId, String address);
	public void onMessageSent(String messageId, String Address, int partCount);
}
