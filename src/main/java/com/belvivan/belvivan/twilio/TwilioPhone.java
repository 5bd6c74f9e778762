package com.belvivan.belvivan.twilio;

/**
 * A phone number offered for purchase through Twilio.
 */
public class TwilioPhone {
    private final String number;
    private final String state;
    private final String countryCode;

    public TwilioPhone(String number, String state, String countryCode) {
        this.number = number;
        this.state = state;
        this.countryCode = countryCode;
    }

    public String getNumber() {
        return number;
    }

    public String getState() {
        return state;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
