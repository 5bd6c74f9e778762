package com.belvivan.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the landline lookup API that scrub/ScrubUtil asks about US and CA numbers
 * (GET https://api.theblacklist.click/standard/api/v1/Lookup/key/{key}/response/json/phone/{number}).
 * It answers from the number's own form, by one fixed rule on the exchange code (digits 4 to 6
 * of the 10-digit national number): an exchange starting with 2, 3 or 4 is a landline, any other
 * is wireless. The reply is {"phone": digits, "wireless": 1 or 0, "line_type": ...}; a number that
 * is not 10 digits (after dropping a leading 1) is not wireless and carries an "error".
 */
public class LandlineLookup {

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String number = path.substring(path.lastIndexOf('/') + 1);
        String d = TwilioApi.digits(number);
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("phone", d);
        if (d.length() != 11 || !d.startsWith("1")) {
            out.put("wireless", 0);
            out.put("error", "Invalid phone number");
        } else {
            boolean landline = "234".indexOf(d.charAt(4)) >= 0;
            out.put("wireless", landline ? 0 : 1);
            out.put("line_type", landline ? "landline" : "wireless");
        }
        StubServers.reply(ex, 200, "application/json", Json.write(out));
    }
}
