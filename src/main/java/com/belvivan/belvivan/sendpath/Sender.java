/*
 * Declares the two send operations shared by the SIM and Twilio paths: a full send with addressing
 * and thread details, and a bare simpleSend.
 */
package com.belvivan.belvivan.sendpath;

import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.sms.Texter;

public interface Sender {

    void send(CoreService mService, Texter texter, String phonenumber, String message, boolean addOne, boolean addPlus, String threadName, int type, long otThreadId);

    void simpleSend(CoreService mService, String phonenumber, String message);
}
