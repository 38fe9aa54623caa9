// Stand-in for the app's servers, which are not reachable here: one loopback HTTP server that
// answers each call the way the app reads it. Point app.util.Constants at it:
//   FEEDBACK_URL      = "http://127.0.0.1:8089/feedback"        (SOAP UploadFeedback; answers OK)
//   SENDY_URL         = "http://127.0.0.1:8089/sendy?email="    (recovery email; answers "success")
//   STORE_DETAILS_URL = "http://127.0.0.1:8089/store?id="       (store page with storeVersion)
//   TRACK_INSTALL_URL = "http://127.0.0.1:8089/track?"          (install tracking; answers 200)
// Run: java localserver.LocalServer [port]; from a test: LocalServer.start(port), then stop(0).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServer {

    /** The version the store page shows (system property localserver.storeVersion, default 1.0). */
    public static volatile String storeVersion = System.getProperty("localserver.storeVersion", "1.0");
    /** The UploadFeedbackResult text; the app takes any text holding "OK" as success. */
    public static volatile String feedbackResult = "OK";

    /** The "input" (the feedback XML) of each feedback upload. */
    public static final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    /** The email of each recovery-email request, and its whole decoded query (email, passowrd). */
    public static final List<String> emails = Collections.synchronizedList(new ArrayList<>());
    public static final List<Map<String, String>> emailRequests = Collections.synchronizedList(new ArrayList<>());
    /** The raw query of each install-tracking request. */
    public static final List<String> tracked = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("LocalServer on http://127.0.0.1:" + port + "/ (feedback, sendy, store, track)");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feedback", LocalServer::feedback);
        server.createContext("/sendy", LocalServer::sendy);
        server.createContext("/store", LocalServer::store);
        server.createContext("/track", LocalServer::track);
        server.start();
        return server;
    }

    /** SOAP 1.1 UploadFeedback: records the input, answers UploadFeedbackResult; else a fault. */
    static void feedback(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String input = elementText(body, "input");
        String soap;
        int status;
        if (!"POST".equals(ex.getRequestMethod()) || !action.endsWith("/UploadFeedback") || input == null) {
            status = 500;
            soap = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Server did not recognize the"
                    + " value of HTTP Header SOAPAction: " + escape(action) + ".</faultstring></soap:Fault>";
        } else {
            feedback.add(input);
            status = 200;
            String namespace = action.substring(0, action.length() - "UploadFeedback".length());
            soap = "<UploadFeedbackResponse xmlns=\"" + escape(namespace) + "\"><UploadFeedbackResult>"
                    + escape(feedbackResult) + "</UploadFeedbackResult></UploadFeedbackResponse>";
        }
        send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + soap + "</soap:Body></soap:Envelope>");
    }

    /** Recovery email: ?email=...&passowrd=... (POST body: the pattern image); "success" when an email is given. */
    static void sendy(HttpExchange ex) throws IOException {
        readAll(ex.getRequestBody());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String email = query.get("email");
        if (email == null || email.isEmpty()) {
            send(ex, 200, "text/plain; charset=utf-8", "No email given.");
            return;
        }
        emails.add(email);
        emailRequests.add(query);
        send(ex, 200, "text/plain; charset=utf-8", "success");
    }

    /** The store details page, with the version where the app's selector looks for it. */
    static void store(HttpExchange ex) throws IOException {
        String row = "<div class=\"hAyfc\"><div class=\"BgcNfc\">%s</div><span class=\"htlgb\"><div class=\"IQ1z0d\">"
                + "<span class=\"htlgb\">%s</span></div></span></div>";
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Details</title></head><body>"
                + "<div class=\"IxB2fe\">"
                + String.format(row, "Updated", "January 1, 2021")
                + String.format(row, "Size", "5.0M")
                + String.format(row, "Installs", "1,000+")
                + String.format(row, "Current Version", escape(storeVersion))
                + "</div></body></html>");
    }

    /** Install tracking: records the query and answers 200. */
    static void track(HttpExchange ex) throws IOException {
        readAll(ex.getRequestBody());
        tracked.add(ex.getRequestURI().getRawQuery());
        send(ex, 200, "text/plain; charset=utf-8", "OK");
    }

    static String elementText(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "\\b[^>]*?(?:/>|>(.*?)</(?:[\\w.-]+:)?" + name + "\\s*>)",
                Pattern.DOTALL).matcher(xml);
        if (!m.find())
            return null;
        return m.group(1) == null ? "" : m.group(1).replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
