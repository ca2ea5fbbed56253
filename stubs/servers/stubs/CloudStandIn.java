/*
 * Routes local HTTPS requests by host: S3 and DynamoDB calls must pass a Signature Version 4 check
 * and are then served from in-memory maps, token requests need a client certificate, and other
 * paths return pages stored with putPage.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;

/**
 * Stand-in for the outside services the app calls over HTTPS, on this machine's port 443 (the
 * host names reach it through stubs/hosts):
 * - S3 (s3.REGION.amazonaws.com/BUCKET/KEY): stores the objects PUT to it, with their content
 *   type and x-amz-meta-* headers, and answers GET with them;
 * - DynamoDB (dynamodb.REGION.amazonaws.com, X-Amz-Target DynamoDB_20120810.OP): GetItem,
 *   PutItem and UpdateItem (AttributeUpdates with PUT) on tables kept in memory;
 * - the token server (api.example/token/token, mutual TLS): {"id": "Y..."} registers a token,
 *   {"id": "Z<document number>-<token>"} deletes that document's registration made with that token,
 *   and answers 404 when there is none;
 * - pages and project files (app.example/...): whatever was put with {@link #putPage}.
 * AWS requests must carry a valid Signature Version 4 made with the access and secret key given
 * to the constructor (403 otherwise). Its certificate comes from a PKCS12 key store.
 */
public final class CloudStandIn {
    private final HttpsServer server;
    private final String accessKey;
    private final String secretKey;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> objectHeaders = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> tables = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    public final Set<String> tokens = java.util.Collections.synchronizedSet(new HashSet<>());

    public CloudStandIn(File keyStore, char[] password, String accessKey, String secretKey) throws Exception {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        // Any client certificate is taken; the token server only asks that there is one.
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[]{anyClient}, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    public void putPage(String hostAndPath, String body) { pages.put(hostAndPath, body.getBytes(StandardCharsets.UTF_8)); }

    public byte[] object(String bucket, String key) { return objects.get(bucket + "/" + key); }

    public Map<String, String> objectHeaders(String bucket, String key) { return objectHeaders.get(bucket + "/" + key); }

    public JSONObject item(String table, String id) {
        return tables.getOrDefault(table, Map.of()).get(id);
    }

    public void putItem(String table, JSONObject item) throws Exception {
        String id = item.getJSONObject("id").getString("S");
        tables.computeIfAbsent(table, t -> new ConcurrentHashMap<>()).put(id, item);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host.startsWith("s3.") || host.startsWith("dynamodb.")) {
                if (!signed(ex, host, body)) { answer(ex, 403, "text/plain", "SignatureDoesNotMatch".getBytes()); return; }
                if (host.startsWith("s3.")) s3(ex, body); else dynamo(ex, body);
            } else if (host.equals("api.example") && ex.getRequestURI().getPath().equals("/token/token")) {
                token(ex, body);
            } else {
                byte[] page = pages.get(host + ex.getRequestURI().getPath());
                if (page == null) answer(ex, 404, "text/plain", "Not found".getBytes());
                else answer(ex, 200, "text/html", page);
            }
        } catch (Exception e) {
            answer(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private void s3(HttpExchange ex, byte[] body) throws IOException {
        String key = java.net.URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1).replace("+", "%2B"), "UTF-8");
        if (ex.getRequestMethod().equals("PUT")) {
            Map<String, String> h = new HashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                String n = e.getKey().toLowerCase();
                if (n.startsWith("x-amz-meta-") || n.equals("content-type") || n.equals("expires")) h.put(n, e.getValue().get(0));
            }
            objects.put(key, body);
            objectHeaders.put(key, h);
            answer(ex, 200, "text/plain", new byte[0]);
        } else {
            byte[] data = objects.get(key);
            // A missing key gives a plain-text NoSuchKey body here, where S3 sends an XML error
            // document with the 404.
            if (data == null) { answer(ex, 404, "text/plain", "NoSuchKey".getBytes()); return; }
            Map<String, String> h = objectHeaders.get(key);
            h.forEach((n, v) -> { if (!n.equals("content-type")) ex.getResponseHeaders().add(n, v); });
            answer(ex, 200, h.getOrDefault("content-type", "application/octet-stream"), data);
        }
    }

    private void dynamo(HttpExchange ex, byte[] body) throws Exception {
        String op = ex.getRequestHeaders().getFirst("X-Amz-Target").replace("DynamoDB_20120810.", "");
        JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // A table is created on first use here, while DynamoDB answers ResourceNotFoundException
        // for a table that does not exist.
        Map<String, JSONObject> table = tables.computeIfAbsent(req.getString("TableName"), t -> new ConcurrentHashMap<>());
        JSONObject out = new JSONObject();
        switch (op) {
            case "PutItem": {
                JSONObject item = req.getJSONObject("Item");
                // Items are keyed only by their string attribute "id", whatever key schema
                // DynamoDB would use for the table.
                table.put(item.getJSONObject("id").getString("S"), item);
                break;
            }
            case "GetItem": {
                JSONObject item = table.get(req.getJSONObject("Key").getJSONObject("id").getString("S"));
                if (item != null) out.put("Item", item);
                break;
            }
            case "UpdateItem": {
                JSONObject keyObj = req.getJSONObject("Key");
                String id = keyObj.getJSONObject("id").getString("S");
                JSONObject item = table.get(id);
                if (item == null) table.put(id, item = new JSONObject().put("id", keyObj.getJSONObject("id")));
                JSONObject updates = req.optJSONObject("AttributeUpdates");
                if (updates != null) for (java.util.Iterator<String> it = updates.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONObject u = updates.getJSONObject(name);
                    // Any action other than DELETE replaces the value here, so ADD does not add to
                    // numbers or sets as DynamoDB does.
                    if (u.optString("Action", "PUT").equals("DELETE")) item.remove(name); else item.put(name, u.getJSONObject("Value"));
                }
                break;
            }
            default:
                answer(ex, 400, "application/x-amz-json-1.0", "{\"__type\":\"UnknownOperationException\"}".getBytes());
                return;
        }
        answer(ex, 200, "application/x-amz-json-1.0", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange ex, byte[] body) throws Exception {
        boolean clientCert;
        try {
            clientCert = ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length > 0;
        } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            clientCert = false;
        }
        if (!clientCert) { answer(ex, 401, "text/plain", "Client certificate required".getBytes()); return; }
        String id = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("id");
        int code;
        if (id.startsWith("Y")) { tokens.add(id.substring(1)); code = 200; }
        else if (id.startsWith("Z")) {
            // "Z<document number>-<token>" deletes that document's registration ("<nif>-<document number>-<expiry>-<token>")
            String[] del = id.substring(1).split("-");
            code = del.length == 2 && tokens.removeIf(t -> {
                String[] reg = t.split("-");
                return reg.length == 4 && reg[1].equals(del[0]) && reg[3].equals(del[1]);
            }) ? 200 : 404;
        }
        else code = 400;
        answer(ex, code, "application/json", ("{\"status\":" + code + "}").getBytes());
    }

    /** Checks the request's Signature Version 4 against the stand-in's keys. */
    private boolean signed(HttpExchange ex, String host, byte[] body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) return false;
        Matcher m = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, SignedHeaders=([^,]+), Signature=([0-9a-f]+)").matcher(auth);
        if (!m.matches() || !m.group(1).equals(accessKey)) return false;
        String payloadHash = hex(MessageDigest.getInstance("SHA-256").digest(body));
        // The x-amz-content-sha256 header must equal the body's hash for both services, so S3's
        // UNSIGNED-PAYLOAD and DynamoDB requests without that header are refused here.
        if (!payloadHash.equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))) return false;
        TreeMap<String, String> headers = new TreeMap<>();
        for (String n : m.group(5).split(";")) headers.put(n, n.equals("host") ? host : ex.getRequestHeaders().getFirst(n));
        // The canonical query string is always empty, so a signed request with query parameters
        // fails here, unlike AWS.
        StringBuilder canonical = new StringBuilder(ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawPath() + "\n\n");
        for (Map.Entry<String, String> e : headers.entrySet()) canonical.append(e.getKey()).append(':').append(e.getValue().trim()).append('\n');
        canonical.append('\n').append(m.group(5)).append('\n').append(payloadHash);
        String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
        // x-amz-date is never compared with the clock, so stale requests pass, where AWS refuses
        // ones too far off.
        String toSign = "AWS4-HMAC-SHA256\n" + headers.get("x-amz-date") + "\n" + scope + "\n"
            + hex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] k = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), m.group(2));
        for (String part : new String[]{m.group(3), m.group(4), "aws4_request"}) k = hmac(k, part);
        return hex(hmac(k, toSign)).equals(m.group(6));
    }

    private static byte[] hmac(byte[] key, String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
