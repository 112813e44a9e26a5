// Stand-in for the web editor service (not the real thing): sessions kept in memory and served over
// HTTP on a port of this machine, with the calls that Verge makes and the page link that it prints.
package org.evteno.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class EditorService {

    /** The session's JSON, stored as it came, and its version, raised by each edit. */
    private record Session(String json, int version) {
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public EditorService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new EditorService(port);
        System.out.println("Editor service on http://localhost:" + port
                + " (start the server with -Dverge.editor-url=http://localhost:" + port + ")");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        boolean post = exchange.getRequestMethod().equals("POST");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = path.startsWith("/api/") ? path.substring(path.lastIndexOf('/') + 1) : param(query, "id");
        Session session = key == null ? null : sessions.get(key);

        if (post && path.equals("/api/save")) {
            String newKey = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            sessions.put(newKey, new Session(body, 1));
            send(exchange, 200, "{\"key\": \"" + newKey + "\"}");
        } else if (session == null) {
            send(exchange, 404, "{\"error\": \"unknown session\"}");
        } else if (path.startsWith("/api/poll/")) {
            String since = param(query, "version");
            send(exchange, 200, session.version() > Integer.parseInt(since == null ? "0" : since)
                    ? "{\"changed\": true, \"version\": " + session.version() + ", \"data\": " + session.json() + "}"
                    : "{\"changed\": false}");
        } else if (path.startsWith("/api/load/") || (path.equals("/") && !post)) {
            send(exchange, 200, session.json());
        } else if (post && path.startsWith("/api/delete/")) {
            sessions.remove(key);
            send(exchange, 200, "{}");
        } else if (post && path.equals("/")) {
            // The person editing the session hands in its new JSON.
            Session edited = sessions.computeIfPresent(key, (k, old) -> new Session(body, old.version() + 1));
            send(exchange, 200, "{\"version\": " + edited.version() + "}");
        } else {
            send(exchange, 404, "{\"error\": \"unknown call\"}");
        }
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
