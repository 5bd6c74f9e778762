package com.belvivan.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the app's own web servers (every *.example host in the app's code and strings:
 * the paths AltWeb and EncWeb post to, and BTAnalytics/predict of ServletURL). Paths are told
 * apart by their last segment, whatever the host.
 *
 * Protocol, as EncWeb and EncUtil read it. A binary/octet-stream body is EncUtil's packet: int
 * length, the AES-128 key encrypted with the public half of the key pair (raw resource
 * public_key), int count, then that many writeUTF strings that join to the Base64 of the
 * AES/ECB/PKCS5 ciphertext; with the header PostType: Zip the plaintext is gzip. It is decrypted
 * with the private half (raw resource private_web, read from -Dstubserver.raw, default
 * src/main/res/raw). A body starting with '{' is plain JSON; any other body is a form. Replies are
 * plain text, except on the paths the app reads with PostReturnBytes or PostReturnBytesNoThread
 * (pull_from_web_secure, device_secure, twilio_create_secure, twilio_cancel_secure): those come
 * in the same packet form, the AES key encrypted with public_key, so the app opens it with
 * private_web; pull_from_web_secure gzips the plaintext first.
 *
 * It is also the licence server, and refuses every licence, plan, account or purchase call: it
 * holds no accounts (create_new_secure answers "Fail"), so pull_data_secure, data_update_secure,
 * reset_password_secure and reg_fcm answer "Error: Username not found."; subscription and
 * subscription_token_secure answer "Fail"; affiliate_getinfo_secure says the referral code does
 * not exist; a purchase verification (pull_data_secure carrying sku or purchase_token, which the
 * app counts as verified on any reply) gets its connection closed with no reply at all.
 *
 * Everything else is kept in the static maps below, keyed by the username the app sends. The web
 * portal's side (messages queued for a device, import files, release notes) is filled by putting
 * into sendQueue, fcmQueue, importFiles and releaseNotes.
 */
public class AppServer {
    static final String NO_USER = "Error: Username not found.";
    private static final String[] SECTIONS = {"auto_reply", "contact_groups", "prefs", "msg_templates",
            "timed_follow_up", "scheduled_follow_up", "daily_special"};

    /** username -> device_id -> the reg_gcm packet. */
    public static final Map<String, Map<String, Map<String, Object>>> devices = new LinkedHashMap<String, Map<String, Map<String, Object>>>();
    /** username -> the last online backup: SECTIONS as pushed, and "contacts" by phone. */
    public static final Map<String, Map<String, Object>> backups = new LinkedHashMap<String, Map<String, Object>>();
    public static final Map<String, List<Object>> stats = new LinkedHashMap<String, List<Object>>();
    /** api_key -> summed text counts from updatecount_secure. */
    public static final Map<String, Map<String, Long>> counts = new LinkedHashMap<String, Map<String, Long>>();
    public static final List<Object> outbox = new ArrayList<Object>();
    public static final List<Object> affiliateReports = new ArrayList<Object>();
    /** ack id -> last status from gcm_update. */
    public static final Map<String, String> acks = new LinkedHashMap<String, String>();
    /** device_id -> messages waiting for smartSendApi or fcm_query. */
    public static final Map<String, List<Object>> sendQueue = new LinkedHashMap<String, List<Object>>();
    public static final Map<String, List<Object>> fcmQueue = new LinkedHashMap<String, List<Object>>();
    /** file name -> a JSON array of contacts, for get_import_data. */
    public static final Map<String, Object> importFiles = new LinkedHashMap<String, Object>();
    public static final Map<Long, String> releaseNotes = new LinkedHashMap<Long, String>();
    /** username -> sid of the Twilio account made for it. */
    public static final Map<String, String> twilioAccounts = new LinkedHashMap<String, String>();

    private static PrivateKey requestKey;
    private static PublicKey replyKey;

    static synchronized void reset() {
        for (Map<?, ?> m : new Map<?, ?>[]{devices, backups, stats, counts, acks, sendQueue, fcmQueue,
                importFiles, releaseNotes, twilioAccounts}) {
            m.clear();
        }
        outbox.clear();
        affiliateReports.clear();
    }

    static void loadKeys() throws Exception {
        File raw = new File(System.getProperty("stubserver.raw", "src/main/res/raw"));
        BigInteger[] pub = readKey(new File(raw, "public_key"));
        BigInteger[] pri = readKey(new File(raw, "private_web"));
        KeyFactory f = KeyFactory.getInstance("RSA");
        replyKey = f.generatePublic(new RSAPublicKeySpec(pub[0], pub[1]));
        requestKey = f.generatePrivate(new RSAPrivateKeySpec(pri[0], pri[1]));
    }

    private static BigInteger[] readKey(File f) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return new BigInteger[]{(BigInteger) in.readObject(), (BigInteger) in.readObject()};
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] raw = StubServers.read(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        boolean enc = op.equals("pull_from_web_secure") || op.equals("device_secure") || op.startsWith("twilio_");
        Map<String, Object> in;
        String out;
        try {
            String text;
            if (type.contains("octet-stream")) {
                byte[] plain = decrypt(raw);
                text = new String("Zip".equals(ex.getRequestHeaders().getFirst("PostType")) ? gunzip(plain) : plain,
                        StandardCharsets.UTF_8);
            } else {
                text = new String(raw, StandardCharsets.UTF_8);
            }
            in = text.trim().startsWith("{") ? Json.obj(text) : new LinkedHashMap<String, Object>(form(text));
        } catch (Exception e) {
            StubServers.reply(ex, 200, "text/plain; charset=UTF-8",
                    raw.length > 0 && type.contains("octet-stream") ? "Error: Data was not encoded properly!" : "Error: Unable to read JSONObject");
            return;
        }
        String user = str(in.get("username"));
        synchronized (AppServer.class) {
            switch (op) {
            // licence, plan, account and purchase calls: refused, always
            case "create_new_secure":
            case "subscription":
            case "subscription_token_secure":
                out = "Fail";
                break;
            case "pull_data_secure":
                if (in.containsKey("sku") || in.containsKey("purchase_token")) {
                    return; // no reply: the connection is closed, which the app reads as failure
                }
                out = NO_USER;
                break;
            case "data_update_secure":
            case "reset_password_secure":
            case "reg_fcm":
                out = NO_USER;
                break;
            case "affiliate_getinfo_secure":
                out = "Error! The requested Affiliate ID does not exist in the database.";
                break;
            // push ids and devices
            case "reg_gcm":
                out = registerDevice(user, in);
                break;
            case "device_secure":
                out = devices(user, q);
                break;
            case "gcm_update":
                acks.put(q.get("ackId"), q.get("status"));
                out = "Success";
                break;
            case "smartSendApi":
                out = drain(sendQueue, q.get("deviceId"));
                break;
            case "fcm_query":
                out = drain(fcmQueue, str(in.get("deviceId")));
                break;
            // data the app pushes, and pulls back
            case "redesign_backup_data_secure":
                out = backup(user, in);
                break;
            case "pull_from_web_secure":
                out = pull(user);
                break;
            case "auto_replies_update":
                out = updateItem(user, "auto_reply", in);
                break;
            case "followups_update":
                out = updateItem(user, in.containsKey("timed_followup") ? "timed_follow_up"
                        : in.containsKey("daily_message") ? "daily_special" : "scheduled_follow_up", in);
                break;
            case "updatecount_secure":
                out = counts(String.valueOf(ex.getRequestHeaders().getFirst("api_key")), in);
                break;
            case "stats_sec":
                out = user.isEmpty() ? "Error: No username specified!" : add(stats, user, in);
                break;
            case "send_email_secure":
            case "non_us_email_secure":
                outbox.add(in);
                out = "Success";
                break;
            case "affiliate_lead_secure":
            case "affiliate_sale_secure":
                affiliateReports.add(in);
                out = "Success";
                break;
            case "get_import_data":
                Object file = importFiles.get(str(in.get("file")));
                out = file == null ? "Error: No import file found!" : Json.write(file);
                break;
            case "metadata_secure":
                out = metadata(in);
                break;
            // predictions from the replies held
            case "predict":
                out = predictAll(in);
                break;
            case "hash_predict":
                Object[] p = predict(null, str(in.get("optmsg")));
                out = "MATCHED_ON_SERVER".equals(p[2]) ? (String) p[0] : "No matches found.";
                break;
            // virtual numbers
            case "twilio_create_secure":
                out = twilio(q.get("action"), user, in);
                break;
            case "twilio_cancel_secure":
                Map<String, Object> number = TwilioApi.find(str(in.get("twilio_caller_id")));
                out = number == null || !number.get("account_sid").equals(twilioAccounts.get(user)) ? "Fail" : "Success";
                if (number != null && out.equals("Success")) {
                    TwilioApi.release(number);
                }
                break;
            default:
                StubServers.reply(ex, 404, "text/plain; charset=UTF-8", "Not found: " + path);
                return;
            }
        }
        if (enc) {
            byte[] plain = out.getBytes(StandardCharsets.UTF_8);
            StubServers.reply(ex, 200, "binary/octet-stream", encrypt(op.equals("pull_from_web_secure") ? gzip(plain) : plain));
        } else {
            StubServers.reply(ex, 200, "text/plain; charset=UTF-8", out);
        }
    }

    private static String registerDevice(String user, Map<String, Object> in) {
        if (str(in.get("device_id")).isEmpty()) {
            return "Error: No device specified!";
        }
        if (str(in.get("reg_code")).isEmpty()) {
            return "Error: No GCM reg id has been provided!";
        }
        devices.computeIfAbsent(user, k -> new LinkedHashMap<String, Map<String, Object>>()).put(str(in.get("device_id")), in);
        return "GCM Registration Successful.";
    }

    private static String devices(String user, Map<String, String> q) {
        Map<String, Map<String, Object>> mine = devices.computeIfAbsent(user, k -> new LinkedHashMap<String, Map<String, Object>>());
        if ("loadDevicesInfo".equals(q.get("action"))) {
            List<Object> list = new ArrayList<Object>();
            for (Map<String, Object> d : mine.values()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (String k : new String[]{"device_id", "device_name", "os_version", "app_version"}) {
                    row.put(k, d.get(k));
                }
                list.add(row);
            }
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            out.put("data", list);
            return Json.write(out);
        }
        // switchDevice: the calling device (oldDevice) takes the place of the one chosen
        // (newDevice), which leaves the account
        String keep = q.get("oldDevice");
        String drop = q.get("newDevice");
        if ("switchDevice".equals(q.get("action")) && mine.containsKey(keep) && mine.containsKey(drop) && !keep.equals(drop)) {
            mine.remove(drop);
            return "Success";
        }
        return "Fail";
    }

    private static boolean registered(String deviceId) {
        for (Map<String, Map<String, Object>> mine : devices.values()) {
            if (mine.containsKey(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private static String drain(Map<String, List<Object>> queue, String deviceId) {
        if (deviceId == null || !registered(deviceId)) {
            return "notexist";
        }
        List<Object> waiting = queue.remove(deviceId);
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("data", waiting == null ? new ArrayList<Object>() : waiting);
        return Json.write(out);
    }

    /**
     * The first packet of a backup replaces the held one; packets marked dont_delete add their
     * contacts to it.
     */
    private static String backup(String user, Map<String, Object> in) {
        if (user.isEmpty()) {
            return "Error: No username specified!";
        }
        Map<String, Object> held = backups.get(user);
        if (held == null || !Boolean.TRUE.equals(in.get("dont_delete"))) {
            held = new LinkedHashMap<String, Object>();
            for (String s : SECTIONS) {
                held.put(s, in.containsKey(s) ? in.get(s) : new ArrayList<Object>());
            }
            held.put("contacts", new LinkedHashMap<String, Object>());
            backups.put(user, held);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> contacts = (Map<String, Object>) held.get("contacts");
        for (Object part : list(in.get("contacts"))) {
            for (Object c : list(((Map<?, ?>) part).get("contacts"))) {
                contacts.put(str(((Map<?, ?>) c).get("phone")), c);
            }
        }
        return "Backup File successfully transfered to BT server.";
    }

    /** The held backup in the form SyncUtil.pullFromWebSync reads. */
    private static String pull(String user) {
        Map<String, Object> held = backups.get(user);
        if (held == null) {
            return "notexist";
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>(held);
        List<Object> groups = new ArrayList<Object>();
        List<Object> contacts = new ArrayList<Object>();
        for (Object g : list(held.get("contact_groups"))) {
            Map<?, ?> group = (Map<?, ?>) g;
            groups.add(wrap("group_data", group));
            List<Object> data = new ArrayList<Object>();
            for (Object c : ((Map<?, ?>) held.get("contacts")).values()) {
                Matcher m = Pattern.compile("\\d+").matcher(str(((Map<?, ?>) c).get("group_ids")));
                while (m.find()) {
                    if (m.group().equals(str(group.get("id")))) {
                        data.add(c);
                        break;
                    }
                }
            }
            Map<String, Object> part = new LinkedHashMap<String, Object>();
            part.put("group_name", group.get("name"));
            part.put("data", data);
            contacts.add(part);
        }
        List<Object> replies = new ArrayList<Object>();
        for (Object r : list(held.get("auto_reply"))) {
            replies.add(wrap("group_data", r));
        }
        out.put("contact_groups", groups);
        out.put("auto_reply", replies);
        out.put("contacts", contacts);
        return Json.write(out);
    }

    /** Changes (or adds) the item of that name in a section of the held backup. */
    @SuppressWarnings("unchecked")
    private static String updateItem(String user, String section, Map<String, Object> in) {
        Map<String, Object> held = backups.get(user);
        if (held == null) {
            return "notexist";
        }
        Map<String, Object> fields = new LinkedHashMap<String, Object>(in);
        for (String k : new String[]{"username", "device_id", "timed_followup", "scheduled_message", "daily_message"}) {
            fields.remove(k);
        }
        List<Object> items = (List<Object>) held.get(section);
        for (Object item : items) {
            if (str(((Map<?, ?>) item).get("name")).equals(str(fields.get("name")))) {
                ((Map<String, Object>) item).putAll(fields);
                return "Update successful";
            }
        }
        items.add(fields);
        return "Update successful";
    }

    private static String counts(String apiKey, Map<String, Object> in) {
        Map<String, Long> sums = counts.computeIfAbsent(apiKey, k -> new LinkedHashMap<String, Long>());
        for (String k : new String[]{"LiveTexts", "DebugTexts", "PaidRollOverLiveTexts", "PaidRollOverDebugTexts"}) {
            if (in.get(k) instanceof Number) {
                sums.merge(k, ((Number) in.get(k)).longValue(), Long::sum);
            }
        }
        return "Count update completed successfully.\n";
    }

    private static String metadata(Map<String, Object> in) {
        long version = in.get("app_version") instanceof Number ? ((Number) in.get("app_version")).longValue() : -1;
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("app_version", version);
        out.put("release_notes", releaseNotes.containsKey(version) ? releaseNotes.get(version) : "");
        return Json.write(out);
    }

    private static String predictAll(Map<String, Object> in) {
        List<Object> results = new ArrayList<Object>();
        for (Object o : list(in.get("data"))) {
            Map<?, ?> query = (Map<?, ?>) o;
            Object[] p = predict(str(query.get("user_id")), str(query.get("incoming_message")));
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            r.put("Message_Id", query.get("Message_Id"));
            r.put("category", p[0]);
            r.put("score_level", String.format(Locale.US, "%.2f", (Double) p[1]));
            r.put("response_status", p[2]);
            results.add(r);
        }
        return Json.write(wrap("data", results));
    }

    /**
     * Scores the message against the keywords of the replies held for users whose name starts with
     * userPrefix (all users when null): a keyword phrase found whole gives 1 + the number of such
     * phrases (MATCHED_ON_SERVER), otherwise the best share of one phrase's words found
     * (MATCHED_ON_PREDICT). Returns {category, score, status}; the "New Contacts" reply, whose
     * keywords are the opt-in words, is the category "opt-in".
     */
    static Object[] predict(String userPrefix, String message) {
        String text = " " + normal(message) + " ";
        String best = "";
        double bestScore = 0;
        for (Map.Entry<String, Map<String, Object>> held : backups.entrySet()) {
            if (userPrefix != null && !held.getKey().startsWith(userPrefix)) {
                continue;
            }
            for (Object o : list(held.getValue().get("auto_reply"))) {
                Map<?, ?> reply = (Map<?, ?>) o;
                int whole = 0;
                double part = 0;
                for (String k : str(reply.get("keywords")).replaceAll("[\\[\\]]", "").split(",")) {
                    String[] words = normal(k).split(" ");
                    if (words[0].isEmpty()) {
                        continue;
                    }
                    if (text.contains(" " + String.join(" ", words) + " ")) {
                        whole++;
                    }
                    int found = 0;
                    for (String w : words) {
                        found += text.contains(" " + w + " ") ? 1 : 0;
                    }
                    part = Math.max(part, (double) found / words.length);
                }
                double score = whole > 0 ? 1 + whole : part;
                if (score > bestScore) {
                    bestScore = score;
                    best = str(reply.get("name"));
                }
            }
        }
        String status = bestScore > 1 ? "MATCHED_ON_SERVER" : bestScore > 0 ? "MATCHED_ON_PREDICT" : "NOT_MATCHED";
        return new Object[]{"New Contacts".equalsIgnoreCase(best) ? "opt-in" : best, bestScore, status};
    }

    private static String normal(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static String twilio(String action, String user, Map<String, Object> in) {
        String sid = twilioAccounts.get(user);
        if ("createAndSearch".equals(action)) {
            if (sid == null) {
                sid = (String) TwilioApi.createAccount(user).get("sid");
                twilioAccounts.put(user, sid);
            }
            return search(sid, areaCode(user));
        }
        if ("createVirtualPhone".equals(action)) {
            Map<String, Object> acct = TwilioApi.accounts.get(str(in.get("twilio_sid")));
            boolean ok = acct != null && acct.get("sid").equals(sid) && acct.get("auth_token").equals(in.get("twilio_auth"))
                    && TwilioApi.buy(sid, str(in.get("twilio_caller_id"))) != null;
            return ok ? "Success" : "Fail";
        }
        if ("forwardVoice".equals(action)) {
            for (Map<String, Object> n : TwilioApi.numbers.values()) {
                if (n.get("account_sid").equals(sid)) {
                    n.put("voice_forward", str(in.get("phone")));
                    return "Success";
                }
            }
            return "Fail";
        }
        if ("deleteNum".equals(action)) {
            Map<String, Object> number = TwilioApi.find(str(in.get("twilioPhone")));
            if (number == null) {
                return "notexist";
            }
            TwilioApi.release(number);
            return search((String) number.get("account_sid"), TwilioApi.digits((String) number.get("phone_number")).substring(1, 4));
        }
        return "Fail";
    }

    /** The account's credentials and five numbers on offer, as AvailablePhoneScreen reads them. */
    private static String search(String sid, String areaCode) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("twilio_sid", sid);
        out.put("twilio_auth", TwilioApi.accounts.get(sid).get("auth_token"));
        out.put("available_phone_numbers", TwilioApi.available(areaCode, "US", 5));
        return Json.write(out);
    }

    /** The area code of the phone the user registered with reg_gcm, else null. */
    private static String areaCode(String user) {
        for (Map<String, Object> d : devices.getOrDefault(user, new LinkedHashMap<String, Map<String, Object>>()).values()) {
            String digits = TwilioApi.digits(str(d.get("phone")));
            if (digits.length() == 11) {
                return digits.substring(1, 4);
            }
        }
        return null;
    }

    static byte[] decrypt(byte[] packet) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        byte[] key = new byte[in.readInt()];
        in.readFully(key);
        StringBuilder b64 = new StringBuilder();
        for (int n = in.readInt(); n > 0; n--) {
            b64.append(in.readUTF());
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, requestKey);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(key), "AES"));
        return aes.doFinal(Base64.getMimeDecoder().decode(b64.toString()));
    }

    static byte[] encrypt(byte[] data) throws IOException {
        try {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(128);
            byte[] key = kg.generateKey().getEncoded();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, replyKey);
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            String b64 = Base64.getEncoder().encodeToString(aes.doFinal(data));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[] encKey = rsa.doFinal(key);
            out.writeInt(encKey.length);
            out.write(encKey);
            out.writeInt((b64.length() + 59999) / 60000);
            for (int i = 0; i < b64.length(); i += 60000) {
                out.writeUTF(b64.substring(i, Math.min(b64.length(), i + 60000)));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(bytes)) {
            z.write(data);
        }
        return bytes.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return StubServers.read(z);
        }
    }

    /** Parses a query string or form body; null gives an empty map. */
    static Map<String, String> form(String text) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                m.put(URLDecoder.decode(k, "UTF-8").trim(), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String add(Map<String, List<Object>> to, String key, Object item) {
        to.computeIfAbsent(key, k -> new ArrayList<Object>()).add(item);
        return "Success";
    }

    private static Map<String, Object> wrap(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : new ArrayList<Object>();
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
