package com.belvivan.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Twilio's REST API (https://api.twilio.com/2010-04-01/...) as the
 * twilio-java-sdk 3.8.0 TwilioRestClient calls it: HTTP Basic auth with the account sid and auth
 * token (answered with a 401 challenge first, since the library does not send it up front),
 * form-encoded parameters and JSON replies (.json paths). It keeps the accounts, numbers and
 * messages it is given:
 * <ul>
 * <li>POST .../Accounts/{sid}/SMS/Messages.json or .../Messages.json (To, From, Body) stores a
 * message as "queued" (201); GET on the same path lists the account's messages.</li>
 * <li>GET .../Accounts/{sid}/AvailablePhoneNumbers/{ISO}/Local.json?AreaCode=NNN searches
 * numbers.</li>
 * <li>POST .../Accounts/{sid}/IncomingPhoneNumbers.json (PhoneNumber or AreaCode) buys one; GET
 * lists the owned ones; POST .../IncomingPhoneNumbers/{PNsid}.json updates one (VoiceUrl,
 * SmsUrl, FriendlyName, ...); DELETE releases it (204).</li>
 * </ul>
 * Numbers on offer follow one rule: for area code NNN they are +1 NNN 555-0100 to 555-0199 (the
 * fictional 555-01XX range), less those already bought. Accounts are made by the app's own
 * server (AppServer, twilio_create_secure), as the real one makes sub-accounts.
 */
public class TwilioApi {
    public static final Map<String, Map<String, Object>> accounts = new LinkedHashMap<String, Map<String, Object>>();
    public static final Map<String, Map<String, Object>> numbers = new LinkedHashMap<String, Map<String, Object>>();
    public static final Map<String, Map<String, Object>> messages = new LinkedHashMap<String, Map<String, Object>>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern PATH = Pattern.compile(
            "/2010-04-01/Accounts/(AC\\w+)/(SMS/Messages|Messages|AvailablePhoneNumbers/(\\w+)/Local|IncomingPhoneNumbers)(/(PN\\w+))?\\.json");

    static synchronized void reset() {
        accounts.clear();
        numbers.clear();
        messages.clear();
    }

    @SuppressWarnings("unchecked")
    static void handle(HttpExchange ex) throws IOException {
        String body = new String(StubServers.read(ex.getRequestBody()), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Twilio API\"");
            StubServers.reply(ex, 401, "application/json", error(20003, "Authenticate", 401));
            return;
        }
        Map<String, String> p = AppServer.form(ex.getRequestURI().getRawQuery());
        p.putAll(AppServer.form(body));
        String method = ex.getRequestMethod();
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        String[] user = new String(Base64.getDecoder().decode(auth.substring(auth.indexOf(' ') + 1)),
                StandardCharsets.UTF_8).split(":", 2);
        int status = 200;
        Object out;
        synchronized (TwilioApi.class) {
            Map<String, Object> acct = accounts.get(user[0]);
            if (acct == null || user.length < 2 || !user[1].equals(acct.get("auth_token"))
                    || (m.matches() && !m.group(1).equals(user[0]))) {
                StubServers.reply(ex, 401, "application/json", error(20003, "Authenticate", 401));
                return;
            }
            if (!m.matches()) {
                StubServers.reply(ex, 404, "application/json", error(20404, "The requested resource was not found", 404));
                return;
            }
            String sid = m.group(1);
            String kind = m.group(2);
            String pn = m.group(5);
            if (kind.endsWith("Messages") && "POST".equals(method)) {
                out = send(sid, p.get("To"), p.get("From"), p.get("Body"), kind.startsWith("SMS"));
                status = out instanceof String ? 400 : 201;
            } else if (kind.endsWith("Messages")) {
                out = page(kind.startsWith("SMS") ? "sms_messages" : "messages", owned(messages, sid));
            } else if (kind.startsWith("Available")) {
                out = page("available_phone_numbers", available(p.get("AreaCode"), m.group(3), 30));
            } else if (pn == null && "POST".equals(method)) {
                String number = p.get("PhoneNumber");
                if (number == null && p.get("AreaCode") != null) {
                    List<Map<String, Object>> free = available(p.get("AreaCode"), "US", 1);
                    number = free.isEmpty() ? null : (String) free.get(0).get("phone_number");
                }
                out = buy(sid, number);
                status = out == null ? 400 : 201;
                if (out != null) {
                    update((Map<String, Object>) out, p);
                }
            } else if (pn == null) {
                out = page("incoming_phone_numbers", owned(numbers, sid));
            } else if (numbers.get(pn) == null || !sid.equals(numbers.get(pn).get("account_sid"))) {
                status = 404;
                out = error(20404, "The requested resource was not found", 404);
            } else if ("DELETE".equals(method)) {
                numbers.remove(pn);
                status = 204;
                out = "";
            } else {
                out = "POST".equals(method) ? update(numbers.get(pn), p) : numbers.get(pn);
            }
        }
        if (out == null) {
            out = error(21421, "PhoneNumber is invalid or not available", 400);
        } else if (status == 400) {
            out = error(21606, (String) out, 400);
        }
        StubServers.reply(ex, status, "application/json", out instanceof String ? (String) out : Json.write(out));
    }

    /** A new account with a fresh sid (AC + 32 hex) and auth token (32 hex). */
    static synchronized Map<String, Object> createAccount(String friendlyName) {
        Map<String, Object> a = new LinkedHashMap<String, Object>();
        a.put("sid", "AC" + hex());
        a.put("auth_token", hex());
        a.put("friendly_name", friendlyName);
        a.put("status", "active");
        a.put("date_created", now());
        accounts.put((String) a.get("sid"), a);
        return a;
    }

    /** Up to limit numbers on offer in the area code (3 digits, else 415). */
    static synchronized List<Map<String, Object>> available(String areaCode, String iso, int limit) {
        String area = areaCode != null && areaCode.matches("\\d{3}") ? areaCode : "415";
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int k = 0; k < 100 && list.size() < limit; k++) {
            String line = String.format("01%02d", k);
            String number = "+1" + area + "555" + line;
            if (find(number) == null) {
                Map<String, Object> n = new LinkedHashMap<String, Object>();
                n.put("friendly_name", "(" + area + ") 555-" + line);
                n.put("phone_number", number);
                n.put("region", "");
                n.put("iso_country", iso == null ? "US" : iso.toUpperCase(Locale.US));
                Map<String, Object> caps = new LinkedHashMap<String, Object>();
                caps.put("voice", true);
                caps.put("SMS", true);
                caps.put("MMS", true);
                n.put("capabilities", caps);
                list.add(n);
            }
        }
        return list;
    }

    /** Buys a number on offer for the account, or returns null. */
    static synchronized Map<String, Object> buy(String accountSid, String number) {
        String d = digits(number);
        if (!accounts.containsKey(accountSid) || !d.matches("1\\d{3}55501\\d\\d") || find(d) != null) {
            return null;
        }
        Map<String, Object> n = new LinkedHashMap<String, Object>();
        n.put("sid", "PN" + hex());
        n.put("account_sid", accountSid);
        n.put("friendly_name", "(" + d.substring(1, 4) + ") 555-" + d.substring(7));
        n.put("phone_number", "+" + d);
        n.put("voice_url", null);
        n.put("sms_url", null);
        n.put("date_created", now());
        n.put("api_version", "2010-04-01");
        numbers.put((String) n.get("sid"), n);
        return n;
    }

    /** The owned number record for a phone number in any format, or null. */
    static synchronized Map<String, Object> find(String number) {
        String d = digits(number);
        for (Map<String, Object> n : numbers.values()) {
            if (digits((String) n.get("phone_number")).equals(d)) {
                return n;
            }
        }
        return null;
    }

    static synchronized void release(Map<String, Object> number) {
        numbers.remove(number.get("sid"));
    }

    /** Copies Twilio's CamelCase parameters onto the record as snake_case fields. */
    static synchronized Map<String, Object> update(Map<String, Object> record, Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            String key = e.getKey().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
            if (!key.equals("phone_number") && !key.equals("area_code") && !key.equals("sid")) {
                record.put(key, e.getValue());
            }
        }
        return record;
    }

    /** 10-digit numbers get the leading 1, so equal numbers compare equal. */
    static String digits(String number) {
        String d = number == null ? "" : number.replaceAll("\\D", "");
        return d.length() == 10 ? "1" + d : d;
    }

    private static Object send(String sid, String to, String from, String body, boolean sms) {
        if (to == null || digits(to).length() < 10) {
            return "The 'To' number " + to + " is not a valid phone number.";
        }
        if (body == null || body.isEmpty()) {
            return "Message body is required.";
        }
        Map<String, Object> owned = find(from);
        if (owned == null || !sid.equals(owned.get("account_sid"))) {
            return "The 'From' number " + from + " is not a valid, SMS-capable inbound phone number or short code for your account.";
        }
        Map<String, Object> msg = new LinkedHashMap<String, Object>();
        String msid = "SM" + hex();
        msg.put("sid", msid);
        msg.put("date_created", now());
        msg.put("date_updated", now());
        msg.put("date_sent", null);
        msg.put("account_sid", sid);
        msg.put("to", to);
        msg.put("from", owned.get("phone_number"));
        msg.put("body", body);
        msg.put("status", "queued");
        msg.put("num_segments", "1");
        msg.put("direction", "outbound-api");
        msg.put("api_version", "2010-04-01");
        msg.put("price", null);
        msg.put("price_unit", "USD");
        msg.put("uri", "/2010-04-01/Accounts/" + sid + (sms ? "/SMS/Messages/" : "/Messages/") + msid + ".json");
        messages.put(msid, msg);
        return msg;
    }

    private static List<Map<String, Object>> owned(Map<String, Map<String, Object>> all, String sid) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> r : all.values()) {
            if (sid.equals(r.get("account_sid"))) {
                list.add(r);
            }
        }
        return list;
    }

    private static Map<String, Object> page(String name, List<Map<String, Object>> items) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put(name, items);
        p.put("page", 0);
        p.put("page_size", items.size());
        p.put("start", 0);
        p.put("end", Math.max(0, items.size() - 1));
        p.put("total", items.size());
        p.put("num_pages", 1);
        p.put("next_page_uri", null);
        return p;
    }

    private static String error(int code, String message, int status) {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("code", code);
        e.put("message", message);
        e.put("more_info", "https://www.twilio.com/docs/errors/" + code);
        e.put("status", status);
        return Json.write(e);
    }

    private static String hex() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String now() {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }
}
