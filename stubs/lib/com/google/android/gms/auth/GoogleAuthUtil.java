/*
 * Stand-in for Google sign-in (GoogleAuthUtil of play-services-auth). A sign-in service is not
 * rebuilt here: every token request is refused with a GoogleAuthException, so the app takes its
 * own sign-in failure path.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("Google sign-in is not available on this device");
    }

    public static void clearToken(Context context, String token) {
    }
}
