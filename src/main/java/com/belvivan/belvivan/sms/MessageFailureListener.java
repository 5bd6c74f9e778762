package com.belvivan.belvivan.sms;

public interface MessageFailureListener {
    /**
     * Called with the id, address and text of a message that failed to send.
     */
    public boolean onMessageFailed(String id, String address, String message);
}
