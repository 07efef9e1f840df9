// Stand-in for a website's QR-login endpoint, a sign-in service that can't be had here:
// an HTTP server on 127.0.0.1 at a free port that checks the posted access token for real.
package qrsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QrLoginSite {
    /** The path of the QR-login endpoint; every other path is a plain HTML page. */
    public static final String ENDPOINT = "/qr-login";

    private final HttpServer server;
    private final Set<String> oldTokens = new HashSet<>();
    private final Set<String> loggedIn = new HashSet<>();
    private String token;

    public QrLoginSite(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The user's token changes, as when the site's security changes. */
    public synchronized void changeToken(String newToken) {
        oldTokens.add(token);
        token = newToken;
    }

    public synchronized boolean isLoggedIn(String barcodeId) {
        return loggedIn.contains(barcodeId);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = "<html><body>A page</body></html>";
        if (exchange.getRequestURI().getPath().equals(ENDPOINT)) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String status = "invalid";
            if ("it_fb_login".equals(form.get("action")) && token.equals(form.get("access_token"))) {
                loggedIn.add(form.get("barcode_id"));
                status = "done";
            } else if (oldTokens.contains(form.get("access_token"))) {
                status = "logout";
            }
            body = "{\"status\": \"" + status + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
