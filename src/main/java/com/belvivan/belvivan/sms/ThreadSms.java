package com.belvivan.belvivan.sms;

/**
 * A message read from the device's SMS threads: its provider id, number, text and the time it
 * came in.
 */
public class ThreadSms {
    private long id;
    private String number;
    private String message;
    private long timeTextedIn;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimeTextedIn() {
        return timeTextedIn;
    }

    public void setTimeTextedIn(long timeTextedIn) {
        this.timeTextedIn = timeTextedIn;
    }
}
