/*
 * Stand-in for the app's server https://spamreport.example (the real one can't be had here).
 * A small HTTPS server on the JDK's com.sun.net.httpserver that serves Sync's three calls:
 *   POST /blacklist/post?from&to&text&id&key&scenter  key = MD5 hex of "id,text,from";
 *        the report is kept in memory and answered with 200, a wrong key gets 403.
 *   POST /blacklist/get?dkey        the senders reported so far, joined with ';'.
 *   POST /servicecenters/get?dkey   the records 'phone=owner, region' of the data file, joined with ';'.
 * A dkey is the MD5 hex of today's ddMMyyyy followed by that list's secret; a wrong one gets 403.
 * Its TLS key is KEY_STORE, which the build makes (password "spamreport", certificate for
 * spamreport.example); the tests trust that certificate through target/tls/trust.p12.
 * Start (from the project root after a build, port 443; the secrets are the ones Sync holds):
 *   java stubs/server/SpamReportServer.java '<BLACKLIST_GET_SECRET_KEY>' '<SERVICE_CENTERS_GET_SECRET_KEY>' [data file]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SpamReportServer {
    public static final String DATA_FILE = "stubs/server/servicecenters.txt";
    public static final String KEY_STORE = "target/tls/server.p12";

    private final HttpsServer http;
    private final String blacklistSecret;
    private final String centersSecret;
    private final Path centersFile;
    /** Each report as its query parameters, in the order they came. */
    private final List<Map<String, String>> reports = new ArrayList<>();

    public SpamReportServer(int port, String blacklistSecret, String centersSecret, Path centersFile) throws IOException {
        this.blacklistSecret = blacklistSecret;
        this.centersSecret = centersSecret;
        this.centersFile = centersFile;
        http = HttpsServer.create(new InetSocketAddress(port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** A TLS context that serves the key of KEY_STORE. */
    private static SSLContext tls() throws IOException {
        char[] password = "spamreport".toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The reports received so far. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body = "";
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
            } else if (path.equals("/blacklist/post")) {
                String expected = md5(q.get("id") + "," + q.get("text") + "," + q.get("from"));
                if (q.get("id") == null || q.get("from") == null || q.get("text") == null || !expected.equals(q.get("key"))) {
                    status = 403;
                } else {
                    synchronized (this) {
                        reports.add(q);
                    }
                    body = "OK";
                }
            } else if (path.equals("/blacklist/get")) {
                if (!dayKey(blacklistSecret).equals(q.get("dkey"))) {
                    status = 403;
                } else {
                    Set<String> senders = new LinkedHashSet<>();
                    for (Map<String, String> r : reports()) {
                        senders.add(r.get("from"));
                    }
                    body = String.join(";", senders);
                }
            } else if (path.equals("/servicecenters/get")) {
                if (!dayKey(centersSecret).equals(q.get("dkey"))) {
                    status = 403;
                } else {
                    List<String> records = new ArrayList<>();
                    for (String line : Files.readAllLines(centersFile, StandardCharsets.UTF_8)) {
                        if (line.contains("=")) {
                            records.add(line.trim());
                        }
                    }
                    body = String.join(";", records);
                }
            } else {
                status = 404;
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String dayKey(String secret) {
        return md5(new SimpleDateFormat("ddMMyyyy").format(new Date()) + secret);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/SpamReportServer.java <blacklist secret> <service centers secret> [data file]");
            System.exit(2);
        }
        Path data = Paths.get(args.length > 2 ? args[2] : DATA_FILE);
        new SpamReportServer(443, args[0], args[1], data);
        System.out.println("Serving spamreport.example on port 443, service centers from " + data);
    }
}
