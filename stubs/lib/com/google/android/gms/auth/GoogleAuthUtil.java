/*
 * Stand-in for Google sign-in (GoogleAuthUtil of play-services-auth). It hands out a token for the
 * account asked for, as the device would once the user chose that account: "ya29." and the
 * account name in URL-safe Base64. The userinfo replacement (stubs/server GoogleUserInfo) reads
 * the account back from it. Sign-in is not the licence: that stays with the licence server.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        return "ya29." + Base64.getUrlEncoder().withoutPadding().encodeToString(accountName.getBytes(StandardCharsets.UTF_8));
    }

    public static void clearToken(Context context, String token) {
    }
}
