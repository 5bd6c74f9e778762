package com.belvivan.belvivan.util;

/**
 * A message waiting in PredictionQueue, with its sender and an id; marked once sent for
 * prediction.
 */
public class PredictionQuery {

    private final String number;
    private final String message;
    private final String mId;
    private boolean querySent;

    public PredictionQuery(String number, String message, String mId) {
        this.number = number;
        this.message = message;
        this.mId = mId;
    }

    public String getNumber() {
        return number;
    }

    public String getMessage() {
        return message;
    }

    public String getmId() {
        return mId;
    }

    public boolean QuerySent() {
        return querySent;
    }

    public void QuerySent(boolean sent) {
        querySent = sent;
    }
}
