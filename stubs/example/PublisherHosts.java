/*
 * Stand-in for the publisher's hosts (releases.example, notices.example, cdn.example,
 * mirror.example), which can't be had here. stubs/hosts points those names at 127.0.0.1, and the
 * build's self-signed keystore serves TLS for them on port 443 (root is needed to bind it). It
 * serves the files of one folder by request path, and answers the notice endpoint from that
 * folder's notices.json with the notices of the asked app whose id is greater than since.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublisherHosts implements AutoCloseable {
    private final Path folder;
    private final HttpsServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public PublisherHosts(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::serveFile);
        server.createContext("/functions/v1/future-code-updates", this::serveNotices);
        server.start();
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        return requests;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file));
        }
    }

    private void serveNotices(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        try {
            long since = Long.parseLong(query.getOrDefault("since", "0"));
            Path file = folder.resolve("notices.json");
            JSONArray all = Files.isRegularFile(file)
                    ? new JSONObject(Files.readString(file)).getJSONArray("notices") : new JSONArray();
            JSONArray picked = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject notice = all.getJSONObject(i);
                if (notice.optString("app").equals(query.get("app")) && notice.getLong("id") > since) picked.put(notice);
            }
            send(exchange, 200, new JSONObject().put("notices", picked).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            send(exchange, 400, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
