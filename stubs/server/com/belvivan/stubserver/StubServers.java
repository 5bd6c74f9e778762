package com.belvivan.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for every outside server the app talks to, on one HTTPS listener at 127.0.0.1:443
 * (the app's URLs name no port): the app's own servers (AppServer), Twilio's REST API
 * (TwilioApi), the landline lookup API (LandlineLookup) and Google's userinfo (GoogleUserInfo). Requests are routed by path, so the
 * host names only have to resolve to 127.0.0.1.
 *
 * start() writes three files into the folder named by -Dstubserver.dir (default
 * target/stubserver): keystore.p12 (a self-signed certificate whose SANs are every host in
 * HOSTS, made once with the JDK's keytool and then reused), truststore.p12 (that certificate
 * alone) and hosts (every host in HOSTS mapped to 127.0.0.1). A JVM started with the flags that
 * flags() returns resolves the app's hosts to this listener and trusts its certificate.
 *
 * A JVM reads its trust store once, at its first HTTPS call, so start() must run before that on
 * the first run (later runs reuse the files). start() is idempotent and cheap once running. It
 * rebuilds the listener when the JVM's first TLS provider has changed since the last start
 * (Robolectric puts Conscrypt first before each test, and a server context from another provider
 * then fails its handshakes), so tests call it from a @Before. Stored data lives in static
 * fields and survives such a rebuild; reset() empties it. The app's RSA key pair is read from
 * the raw resources (see AppServer), by default relative to the working folder.
 */
public class StubServers {
    /** Every host the app connects to. */
    public static final String[] HOSTS = {"mobile.backend.example", "mobile.textservice.example",
            "mobile.textgateway.example", "mobile.textapp.example", "mobile.apphost.example",
            "api.smsplatform.example", "api.sample-service.example", "cloud.sync.example",
            "cloud.textora.example", "api.twilio.com", "api.theblacklist.click", "www.googleapis.com"};
    public static final String STORE_PASSWORD = "changeit";

    private static HttpsServer server;
    private static ExecutorService pool;
    private static Provider tlsProvider;

    public static synchronized void start() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        if (server != null && ssl.getProvider() == tlsProvider) {
            return;
        }
        stop();
        File dir = dir();
        File keystore = new File(dir, "keystore.p12");
        writeFiles(dir, keystore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        AppServer.loadKeys();

        server = HttpsServer.create(new InetSocketAddress(ip(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServers::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        tlsProvider = ssl.getProvider();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** Forgets everything the replacements were given. */
    public static void reset() {
        AppServer.reset();
        TwilioApi.reset();
    }

    /** The JVM flags that point a JVM at this listener. */
    public static String flags() {
        File dir = dir().getAbsoluteFile();
        return "-Djdk.net.hosts.file=" + new File(dir, "hosts") + " -Djavax.net.ssl.trustStore="
                + new File(dir, "truststore.p12") + " -Djavax.net.ssl.trustStoreType=PKCS12"
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub servers listening on https://127.0.0.1:" + server.getAddress().getPort());
        System.out.println(flags());
        Thread.currentThread().join();
    }

    /** The loopback address to listen on (-Dstubserver.ip, default 127.0.0.1), so that test runs can sit side by side. */
    private static String ip() {
        return System.getProperty("stubserver.ip", "127.0.0.1");
    }

    private static File dir() {
        return new File(System.getProperty("stubserver.dir", "target/stubserver"));
    }

    /** Writes the hosts file, and the key and trust stores when there is no key store yet. */
    private static void writeFiles(File dir, File keystore) throws Exception {
        dir.mkdirs();
        StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        for (String h : HOSTS) {
            san.append(",dns:").append(h);
            hosts.append(ip()).append(' ').append(h).append('\n');
        }
        File hostsFile = new File(dir, "hosts");
        // a key store made for other hosts lacks their names: it is made again
        if (hostsFile.exists() && !new String(Files.readAllBytes(hostsFile.toPath()), StandardCharsets.US_ASCII).equals(hosts.toString())) {
            keystore.delete();
        }
        Files.write(hostsFile.toPath(), hosts.toString().getBytes(StandardCharsets.US_ASCII));
        if (keystore.exists()) {
            return;
        }
        File tmp = new File(dir, "keystore.tmp");
        tmp.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stubserver", "-ext", san.toString(), "-keystore", tmp.getPath(),
                "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        byte[] out = read(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(out));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(tmp)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("stub", ks.getCertificate("stub"));
        try (OutputStream o = new FileOutputStream(new File(dir, "truststore.p12"))) {
            ts.store(o, STORE_PASSWORD.toCharArray());
        }
        // renamed last, so a half-written set is made again on the next start
        Files.move(tmp.toPath(), keystore.toPath());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/2010-04-01/")) {
                TwilioApi.handle(ex);
            } else if (path.startsWith("/standard/api/v1/Lookup/")) {
                LandlineLookup.handle(ex);
            } else if (path.equals("/oauth2/v1/userinfo")) {
                GoogleUserInfo.handle(ex);
            } else {
                AppServer.handle(ex);
            }
        } finally {
            ex.close();
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
