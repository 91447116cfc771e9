// Stand-in for the RTC backend (a web service): HTTPS on loopback port 443 with a self-signed
// certificate for the host in the taprtc.host setting; open ids and room tokens made in memory.
package rtcbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class RtcBackendServer {
    private final String appId;
    private final String appKey;
    private final String providerId;
    private final HeldCertificate certificate;
    private final Map<String, String> openIds = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private HttpsServer server;

    /**
     * Serves the app with this id and key; providerId is the voice provider's app id it hands out.
     */
    public RtcBackendServer(String appId, String appKey, String providerId) {
        this.appId = appId;
        this.appKey = appKey;
        this.providerId = providerId;
        this.certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(System.getProperty("taprtc.host"))
                .build();
    }

    public void start() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
        server.createContext("/rtc/v1/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Writes the server's certificate as a PKCS12 trust store, for javax.net.ssl.trustStore.
     */
    public void writeTrustStore(File file, char[] password) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("rtc", certificate.certificate());
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String userId = query.get("userId");
        int status = 200;
        String body = "";
        if (!appId.equals(exchange.getRequestHeaders().getFirst("X-LC-Id"))
                || !appKey.equals(exchange.getRequestHeaders().getFirst("X-LC-Key"))) {
            status = 401;
        } else if (userId == null || userId.isEmpty()) {
            status = 400;
        } else {
            switch (exchange.getRequestURI().getPath()) {
                case "/rtc/v1/sdkAppId":
                    body = new JSONObject(Map.of("providerId", providerId, "userId", openId(userId))).toString();
                    break;
                case "/rtc/v1/room/token": {
                    String roomId = query.get("roomId");
                    String auth = query.get("authBuffer");
                    if (roomId == null || auth == null || auth.isEmpty()) {
                        status = 403;
                        break;
                    }
                    // The voice engine enters a room only with the token made for it and the user.
                    String token = Base64.getEncoder().encodeToString(
                            (roomId + ":" + openId(userId)).getBytes(StandardCharsets.UTF_8));
                    body = new JSONObject(Map.of("authBuffer", token, "roomId", roomId)).toString();
                    break;
                }
                case "/rtc/v1/room/convertUser": {
                    // Here userId is an open id, answered with the user id as the plain body.
                    String user = userId(userId);
                    if (user == null) {
                        status = 404;
                    } else {
                        body = user;
                    }
                    break;
                }
                default:
                    status = 404;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String openId(String userId) {
        String openId = openIds.get(userId);
        if (openId == null) {
            openId = String.valueOf(openIds.size() + 1);
            openIds.put(userId, openId);
            userIds.put(openId, userId);
        }
        return openId;
    }

    private synchronized String userId(String openId) {
        return userIds.get(openId);
    }
}
