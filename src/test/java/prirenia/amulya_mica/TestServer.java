package prirenia.amulya_mica;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The tests' own server on 127.0.0.1:80 and :443; the hosts-file setting sends the app's addresses here. */
public class TestServer {
    /** Path to reply body; a path without one answers 500. */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    /** Path to the last request body received there. */
    public final Map<String, String> requests = new ConcurrentHashMap<>();
    /** Path to the scheme (http or https) of the last request there. */
    public final Map<String, String> schemes = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public TestServer start() throws Exception {
        primeServerTls();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
        return this;
    }

    /**
     * SunJSSE sets up its EC groups once per JVM, on the first server engine; with Robolectric's Conscrypt
     * as first provider that fails for good (it rejects binary curves), so it is done with Conscrypt set aside.
     */
    private static synchronized void primeServerTls() throws Exception {
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        if (conscrypt != null) java.security.Security.removeProvider("Conscrypt");
        try {
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(null, null, null);
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) java.security.Security.insertProviderAt(conscrypt, 1);
        }
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String path = exchange.getRequestURI().getPath();
        requests.put(path, body.toString("UTF-8"));
        schemes.put(path, exchange instanceof HttpsExchange ? "https" : "http");
        String reply = replies.get(path);
        byte[] out = (reply == null ? "" : reply).getBytes("UTF-8");
        exchange.sendResponseHeaders(reply == null ? 500 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The value of a form field in the last url-encoded request to path, or null. */
    public String param(String path, String name) throws Exception {
        for (String pair : requests.getOrDefault(path, "").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], "UTF-8");
        }
        return null;
    }

    /** Runs the main looper until the condition holds (replies arrive on worker threads). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
