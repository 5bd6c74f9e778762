/*
 * Keeps the Firebase registration token current: whenever the token is refreshed, it reads the new
 * value and stores it in the shared static field SBTConstants.Fcm_string, where other code can
 * read it.
 */
package com.belvivan.belvivan.fcm;

import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private DataStore data;

    @Override
    public void onTokenRefresh() {

        super.onTokenRefresh();
        SBTConstants.Fcm_string=  FirebaseInstanceId.getInstance().getToken();
    }
}
