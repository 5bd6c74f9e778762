package com.belvivan.belvivan.sms;

public interface MessageFailureListener {
    /**
     * Called with the number, text and failure reason of a message that failed to send.
     */
    public boolean onMessageFailed(String number, String message, String error);
}
