package com.belvivan.belvivan.sms;

public interface MessageSuccessfulListener {
    /**
     * Called with the id and text of a message that was sent.
     */
    public boolean onMessageSuccess(String id, String msgSent);
}
