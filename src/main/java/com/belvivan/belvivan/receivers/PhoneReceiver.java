package com.belvivan.belvivan.receivers;

import android.telephony.PhoneStateListener;

/**
 * Listen for incoming calls.
 * Call IncomingCallListener interface on call.
 */

public class PhoneReceiver extends PhoneStateListener {

    private final IncomingCallListener callHandler;

    public PhoneReceiver (IncomingCallListener callHandler) {
        super();
        this.callHandler = callHandler;
    }

    /**
     * Only CALL_STATE_RINGING (1) reaches the listener. Idle and off-hook states are ignored.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        // RINGING STATE (INCOMING CALL) == 1
        if (state == 1) callHandler.incomingCall(incomingNumber);
    }

    public interface IncomingCallListener {
        void incomingCall(String phoneNumber);
    }

}
