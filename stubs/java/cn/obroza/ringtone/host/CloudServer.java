/*
 * Stand-in for the cloud server catalog.example, for the tests and the start: a small HTTPS server
 * on this machine (port 443, named by stubs/hosts) that serves the files under a folder, by
 * default stubs/cloud, with an ETag and a 304 answer to a matching If-None-Match. Its certificate
 * is the self-signed stubs/catalog-example.p12, which the JVM trusts by javax.net.ssl.trustStore.
 */
package cn.obroza.ringtone.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Serves a folder over HTTPS as the cloud host. */
public final class CloudServer {
    public static final File FILES = new File("stubs/cloud");
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static HttpsServer server;
    private static volatile File root = FILES;

    private CloudServer() {}

    /** Starts the server once, or points the running one at another folder. */
    public static synchronized void serve(File folder) throws Exception {
        root = folder;
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/catalog-example.p12")) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", CloudServer::answer);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            StringBuilder tag = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) tag.append(String.format("%02x", b & 255));
            String etag = tag.append('"').toString();
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String type(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }
}
