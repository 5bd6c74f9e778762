/*
 * Maps four lowercase status strings to enum constants and back: getStatus and toString return the
 * string, while getGCMStatus matches case-sensitively and returns null for unknown or null input.
 */
package com.melvevo.api;

public enum GcmStatus {
    WAITING("waiting"),
    RECEIVED("received"),
    FAIL("fail"),
    COMPLETED("completed");

    String status;
    public String getStatus() {
        return status;
    }

    GcmStatus(String status) {
        this.status = status;
    }

    public String toString() {
        return status;
    }

    public static GcmStatus getGCMStatus(String status) {
        if(WAITING.getStatus().equals(status))
            return WAITING;
        if(RECEIVED.getStatus().equals(status))
            return RECEIVED;
        if(FAIL.getStatus().equals(status))
            return FAIL;
        if(COMPLETED.getStatus().equals(status))
            return COMPLETED;

        return null;
    }
}
