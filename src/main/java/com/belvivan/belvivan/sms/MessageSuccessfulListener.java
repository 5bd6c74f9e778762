package com.belvivan.belvivan.sms;

public interface MessageSuccessfulListener {
    /**
     * Called with the number and text of a message that was sent.
     */
    public boolean onMessageSuccess(String number, String message);
}
