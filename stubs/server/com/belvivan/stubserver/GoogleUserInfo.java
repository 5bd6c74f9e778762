package com.belvivan.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Google's userinfo endpoint (GET https://www.googleapis.com/oauth2/v1/userinfo?access_token=...),
 * which GmailInfoRequest reads after sign-in. The token is the sign-in stand-in's (stubs/lib
 * GoogleAuthUtil: "ya29." and the account name in URL-safe Base64); the reply names the account's
 * owner after the part of the address before '@' ("ann.lee@..." gives Ann / Lee). Any other token
 * gets 401 and Google's error.
 */
public class GoogleUserInfo {

    static void handle(HttpExchange ex) throws IOException {
        String token = String.valueOf(AppServer.form(ex.getRequestURI().getRawQuery()).get("access_token"));
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (!token.startsWith("ya29.")) {
            out.put("error", "invalid_token");
            StubServers.reply(ex, 401, "application/json", Json.write(out));
            return;
        }
        String email = new String(Base64.getUrlDecoder().decode(token.substring(5)), StandardCharsets.UTF_8);
        String[] name = email.split("@")[0].split("\\.", 2);
        out.put("email", email);
        out.put("given_name", cap(name[0]));
        out.put("family_name", name.length > 1 ? cap(name[1]) : "");
        StubServers.reply(ex, 200, "application/json", Json.write(out));
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
