/*
 * Stand-in for Adjust's tracking server, on this machine only (HTTPS on 127.0.0.1, a free port,
 * with a certificate made for the run). It answers the SDK's packages as the server does: a
 * session gets the device's adid; an event is tracked when it names the app token the server was
 * made for and a well-formed event token (six letters or digits), else refused with an error.
 * start() points the served Adjust SDK at it.
 */
package host;

import com.adjust.sdk.AdjustFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdjustServer {
    private static final char[] PASSWORD = "adjust-stand-in".toCharArray();
    private final String mAppToken;
    private final String mAdid = UUID.randomUUID().toString().replace("-", "");
    private final HttpsServer mServer;
    private final SSLContext mSsl;

    public AdjustServer(String appToken) throws Exception {
        mAppToken = appToken;
        File keyStore = File.createTempFile("adjust", ".p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "adjust", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        mSsl = SSLContext.getInstance("TLS");
        mSsl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(mSsl));
        mServer.createContext("/", this::handle);
    }

    /** Starts serving and points the Adjust SDK here, trusting this server's certificate. */
    public void start() {
        mServer.start();
        AdjustFactory.setBaseUrl("https://127.0.0.1:" + mServer.getAddress().getPort());
        AdjustFactory.setConnectionOptions((connection, clientSdk) -> {
            connection.setSSLSocketFactory(mSsl.getSocketFactory());
            connection.setRequestProperty("Client-SDK", clientSdk);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
        });
        AdjustFactory.setTryInstallReferrer(false);
    }

    public void stop() {
        mServer.stop(0);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        fields.putAll(form(String.valueOf(exchange.getRequestURI().getRawQuery())));
        String timestamp = "\"timestamp\":\"" + java.time.Instant.now() + "\"";
        int status = 200;
        String body;
        if (!mAppToken.equals(fields.get("app_token"))) {
            status = 400;
            body = "{\"error\":\"App token not found\"," + timestamp + "}";
        } else if (path.endsWith("/event")) {
            String eventToken = String.valueOf(fields.get("event_token"));
            if (eventToken.matches("[a-z0-9]{6}")) {
                body = "{\"message\":\"Event tracked\",\"adid\":\"" + mAdid + "\"," + timestamp + "}";
            } else {
                status = 400;
                body = "{\"error\":\"Event failed (Invalid event token " + eventToken + ")\",\"adid\":\"" + mAdid + "\"," + timestamp + "}";
            }
        } else {
            body = "{\"message\":\"" + path.substring(path.lastIndexOf('/') + 1) + " tracked\",\"adid\":\"" + mAdid + "\"," + timestamp + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
