/*
 * Each request goes through handle, which reads the body as a URL-encoded form. Outside the two
 * ServiceProvider entry paths and /ReturnPage, a request needs the CLAVESESSION cookie to find its
 * session map, whose "next" entry names the only path accepted at that point. Each step rewrites
 * "next", and the last step of either chain removes the session, so a finished login cannot be
 * walked again. Sessions and accepted certificates are kept only in memory and are lost on close.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the Cl@ve login servers: the gateway (pasarela.clave.gob.es) and the service
 * provider's return page (sede.administracion.gob.es), reached through stubs/hosts on this
 * machine's port 443. It serves the chains of forms that ClaveAuthentication walks, in order, within
 * a session kept by a cookie:
 * - POST /Proxy/ServiceProvider with SAMLRequest (holding the request ID) and RelayState opens the
 *   session and answers the form "nationalRedirect"; POST /Proxy/nationalRedirect answers the form
 *   id "AuthenticateCitizen", which answers the form id "prepareResponseAfirma";
 * - or POST /Proxy2/ServiceProvider opens it and answers the form "idpRedirect", whose choice of
 *   identity provider "idpName" must be AFIRMA, and which answers a "redirectForm" to the next;
 * - POST /IdP/prepareResponseAfirma checks the TLS client certificate (the citizen's credential)
 *   against those given to {@link #addCitizen}: 401 when it is missing or unknown, else the form
 *   "redirectForm" holding a SAMLResponse for that subject, whose return address is "redirectTo"
 *   (or, after Proxy2, the action /Proxy2/ResponseFromIdP, which answers a "redirectForm" to it);
 * - POST /ReturnPage answers the subject, request ID and relay state read from what is posted.
 * Any other order, or a request without the session, gets 400 or 403. Its certificate comes from a
 * key store the caller makes; the SAML messages are plain, unsigned XML.
 */
public final class ClaveStandIn implements AutoCloseable {
    private final HttpsServer server;
    private final Set<X509Certificate> citizens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ClaveStandIn(KeyStore keys, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // Every client certificate is let through the handshake; the login step judges it.
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] {anyClient}, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    public void addCitizen(X509Certificate certificate) {
        citizens.add(certificate);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            if (path.equals("/ReturnPage")) {
                String saml = new String(Base64.getDecoder().decode(form.getOrDefault("SAMLResponse", "")), StandardCharsets.UTF_8);
                Matcher subject = Pattern.compile("<Subject>([^<]*)</Subject>").matcher(saml);
                if (!subject.find()) {
                    answer(ex, 400, "<p id=\"error\">No SAMLResponse</p>");
                    return;
                }
                answer(ex, 200, "<p id=\"subject\">" + subject.group(1) + "</p><p id=\"inResponseTo\">" + attr(saml, "InResponseTo")
                    + "</p><p id=\"relayState\">" + form.getOrDefault("RelayState", "") + "</p>");
                return;
            }
            if (path.equals("/Proxy/ServiceProvider") || path.equals("/Proxy2/ServiceProvider")) {
                String request = new String(Base64.getDecoder().decode(form.getOrDefault("SAMLRequest", "")), StandardCharsets.UTF_8);
                String id = attr(request, "ID");
                if (id.isEmpty()) {
                    answer(ex, 400, "<p id=\"error\">No SAMLRequest</p>");
                    return;
                }
                String session = Long.toHexString(random.nextLong());
                Map<String, String> state = new HashMap<>();
                state.put("id", id);
                state.put("relayState", form.getOrDefault("RelayState", ""));
                state.put("next", path.startsWith("/Proxy2/") ? "/Proxy2/IdPRedirect" : "/Proxy/nationalRedirect");
                if (path.startsWith("/Proxy2/")) state.put("proxy2", "yes");
                sessions.put(session, state);
                ex.getResponseHeaders().add("Set-Cookie", "CLAVESESSION=" + session + "; Path=/; Secure; HttpOnly");
                if (path.startsWith("/Proxy2/"))
                    answer(ex, 200, "<form name=\"idpRedirect\" action=\"IdPRedirect\" method=\"post\">"
                        + "<input type=\"hidden\" name=\"country\" value=\"ES\"/><input type=\"text\" name=\"idpName\" value=\"\"/></form>");
                else
                    answer(ex, 200, "<form name=\"nationalRedirect\" action=\"/Proxy/nationalRedirect\" method=\"post\">"
                        + "<input type=\"hidden\" name=\"country\" value=\"ES\"/></form>");
                return;
            }
            Map<String, String> state = sessions.get(cookie(ex.getRequestHeaders().get("Cookie")));
            if (state == null) {
                answer(ex, 403, "<p id=\"error\">No session</p>");
                return;
            }
            if (!path.equals(state.get("next"))) {
                answer(ex, 400, "<p id=\"error\">Unexpected step " + path + "</p>");
                return;
            }
            switch (path) {
                case "/Proxy2/IdPRedirect":
                    if (!"AFIRMA".equals(form.get("idpName"))) {
                        answer(ex, 400, "<p id=\"error\">Unknown identity provider</p>");
                        return;
                    }
                    state.put("next", "/IdP/prepareResponseAfirma");
                    answer(ex, 200, "<form name=\"redirectForm\" action=\"https://pasarela.clave.gob.es/IdP/prepareResponseAfirma\" method=\"post\">"
                        + "<input type=\"hidden\" name=\"method\" value=\"certificate\"/></form>");
                    break;
                case "/Proxy2/ResponseFromIdP":
                    sessions.values().remove(state);
                    answer(ex, 200, returnForm(form.getOrDefault("SAMLResponse", ""), state, " action=\"https://sede.administracion.gob.es/ReturnPage\"", ""));
                    break;
                case "/Proxy/nationalRedirect":
                    state.put("next", "/IdP/AuthenticateCitizen");
                    answer(ex, 200, "<form id=\"AuthenticateCitizen\" action=\"/IdP/AuthenticateCitizen\" method=\"post\">"
                        + "<input type=\"hidden\" name=\"idp\" value=\"AFIRMA\"/></form>");
                    break;
                case "/IdP/AuthenticateCitizen":
                    state.put("next", "/IdP/prepareResponseAfirma");
                    answer(ex, 200, "<form id=\"prepareResponseAfirma\" action=\"/IdP/prepareResponseAfirma\" method=\"post\">"
                        + "<input type=\"hidden\" name=\"method\" value=\"certificate\"/></form>");
                    break;
                default:
                    X509Certificate citizen = clientCertificate((HttpsExchange) ex);
                    if (citizen == null || !citizens.contains(citizen)) {
                        answer(ex, 401, "<p id=\"error\">Certificate not accepted</p>");
                        return;
                    }
                    // The response carries only InResponseTo and the Subject, in no namespace. It
                    // has none of the ID, Version, IssueInstant, Issuer and Status that SAML 2.0
                    // requires of a Response, so only a reader that looks for these two pieces, as
                    // /ReturnPage does, can use it.
                    String saml = "<Response InResponseTo=\"" + state.get("id") + "\"><Assertion><Subject>"
                        + citizen.getSubjectX500Principal().getName() + "</Subject></Assertion></Response>";
                    saml = Base64.getEncoder().encodeToString(saml.getBytes(StandardCharsets.UTF_8));
                    if (state.containsKey("proxy2")) {
                        state.put("next", "/Proxy2/ResponseFromIdP");
                        answer(ex, 200, returnForm(saml, state, " action=\"https://pasarela.clave.gob.es/Proxy2/ResponseFromIdP\"", ""));
                    } else {
                        sessions.values().remove(state);
                        answer(ex, 200, returnForm(saml, state, "",
                            "<input type=\"hidden\" id=\"redirectTo\" value=\"https://sede.administracion.gob.es/ReturnPage\"/>"));
                    }
            }
        } finally {
            ex.close();
        }
    }

    /** The "redirectForm" that carries the SAMLResponse and relay state on. */
    private static String returnForm(String saml, Map<String, String> state, String action, String more) {
        return "<form name=\"redirectForm\"" + action + " method=\"post\">"
            + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + saml + "\"/>"
            + "<input type=\"hidden\" name=\"RelayState\" value=\"" + state.get("relayState") + "\"/>" + more + "</form>";
    }

    private static X509Certificate clientCertificate(HttpsExchange ex) {
        try {
            Certificate[] chain = ex.getSSLSession().getPeerCertificates();
            return chain.length > 0 ? (X509Certificate) chain[0] : null;
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String cookie(List<String> headers) {
        if (headers == null) return null;
        String session = null;
        for (String header : headers)
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("CLAVESESSION")) session = kv[1];
            }
        return session;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
