/*
 * Serves HTTPS on localhost from files under a base folder, rereading data/catalogue.json on each
 * request and routing by path to a region list or an account with its payload, a payload for one
 * region, the about page named after the catalogue's brand, or a file from data/files, with 404
 * otherwise and 500 carrying the exception text on failure. A uid is checked by recomputing each
 * catalogue account's SHA-1 hex of lower-case name, password and brand; an unmatched uid gets 403.
 * Payloads keep only assets whose comma-separated salesRegions match a requested region.
 */
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend server, which cannot be had: a small HTTPS server on localhost
 * that answers the app's requests from the data in stubs/backend/data (catalogue.json, about.html
 * and the asset files). Started by the tests, or by hand as the README says.
 */
public class Backend {

    public static final int PORT = 8443;
    private static final String PASSWORD = "changeit";

    private final File mBaseDir;
    private final int mPort;
    private Map<String, Object> mCatalogue;

    private Backend(File baseDir, int port) {
        mBaseDir = baseDir;
        mPort = port;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/backend"), PORT);
        System.out.println("backend stand-in on https://localhost:" + PORT);
    }

    public static HttpsServer start(File baseDir, int port) throws Exception {
        Backend backend = new Backend(baseDir, port);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(backend.sslContext()));
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(mBaseDir, "localhost.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // read anew for every request, so the answers follow the data as it is now
            mCatalogue = new ObjectMapper().readValue(new File(mBaseDir, "data/catalogue.json"), Map.class);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/showRegions")) {
                showRegions(exchange, query.get("uid"));
            } else if (path.equals("/payloadForUser")) {
                payloadForUser(exchange, query.get("region"), query.get("uid"));
            } else if (path.equals("/about/" + brand().toLowerCase(Locale.US) + ".html")) {
                send(exchange, 200, "text/html", Files.readAllBytes(new File(mBaseDir, "data/about.html").toPath()));
            } else if (path.startsWith("/files/") && assetFile(path.substring(7)).isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(assetFile(path.substring(7)).toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void showRegions(HttpExchange exchange, String uid) throws Exception {
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> user = userFor(uid);
        if (anonymousUid().equals(uid)) {
            answer.put("regions", mCatalogue.get("regions"));
        } else if (user != null) {
            Map<String, Object> shown = new LinkedHashMap<>(user);
            shown.remove("password");
            shown.put("brand", brand());
            answer.put("user", shown);
            answer.put("payload", payload(user.get("regions").toString().split(",")));
        } else {
            send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendJson(exchange, answer);
    }

    private void payloadForUser(HttpExchange exchange, String region, String uid) throws Exception {
        if (!anonymousUid().equals(uid) && userFor(uid) == null) {
            send(exchange, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("payload", payload(new String[]{region == null ? "" : region}));
        sendJson(exchange, answer);
    }

    /**
     * The categories with the assets sold in any of the given regions, each asset with the URL,
     * size and modification date of its file.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> payload(String[] regions) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Map<String, Object>> categories = new ArrayList<>();
        for (Map<String, Object> category : (List<Map<String, Object>>) mCatalogue.get("categories")) {
            List<Map<String, Object>> assets = new ArrayList<>();
            for (Map<String, Object> asset : (List<Map<String, Object>>) category.get("assets")) {
                if (!soldIn(asset.get("salesRegions").toString(), regions)) {
                    continue;
                }
                File file = assetFile(asset.get("recordName").toString());
                Map<String, Object> shown = new LinkedHashMap<>(asset);
                shown.put("path", "https://localhost:" + mPort + "/files/" + file.getName());
                shown.put("assetFileSize", file.length());
                shown.put("fileModificationDate", format.format(new Date(file.lastModified())));
                assets.add(shown);
            }
            Map<String, Object> shownCategory = new LinkedHashMap<>();
            shownCategory.put("categoryName", category.get("categoryName"));
            shownCategory.put("assets", assets);
            categories.add(shownCategory);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("category", categories);
        return payload;
    }

    private static boolean soldIn(String salesRegions, String[] regions) {
        for (String sold : salesRegions.split(",")) {
            for (String region : regions) {
                if (sold.trim().equals(region.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private File assetFile(String name) {
        return new File(new File(mBaseDir, "data/files"), new File(name).getName());
    }

    private String brand() {
        return mCatalogue.get("brand").toString();
    }

    @SuppressWarnings("unchecked")
    private String anonymousUid() throws Exception {
        return uid((Map<String, Object>) mCatalogue.get("anonymous"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> userFor(String uid) throws Exception {
        for (Map<String, Object> user : (List<Map<String, Object>>) mCatalogue.get("users")) {
            if (uid(user).equals(uid)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The uid as the app makes it: SHA-1 of the lower-case name, the password and the brand.
     */
    private String uid(Map<String, Object> account) throws Exception {
        String text = account.get("name").toString().toLowerCase() + account.get("password") + brand();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, Object answer) throws IOException {
        send(exchange, 200, "application/json", new ObjectMapper().writeValueAsBytes(answer));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
