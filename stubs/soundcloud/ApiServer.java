// Stand-in: replaces the SoundCloud web API for the calls the app makes, on a loopback port.
// Its catalog has tracks 1..60: track i belongs to user i % 2 + 1, to each playlist whose id
// divides i, and to the feed named "jazz" when 3 divides i, else to "rock" (10 tracks a page).
package soundcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

public class ApiServer {

    public static HttpServer start() throws IOException {
        // Binds plain HTTP on the loopback address with port 0, so the system picks a free port,
        // unlike the real API, which is reached over HTTPS at a fixed public host.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
            query.put(pair.split("=", 2)[0], pair.substring(pair.indexOf('=') + 1));
        String[] path = exchange.getRequestURI().getPath().split("/");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int status = 200;
        String body;
        if (path.length == 2 && path[1].equals("feed")) {
            List<Integer> ids = filter(i -> (i % 3 == 0 ? "jazz" : "rock").equals(query.get("name")));
            int page = Integer.parseInt(query.get("page"));
            body = "{\"pages\":" + (ids.size() + 9) / 10 + ",\"tracks\":" + json(base, ids, (page - 1) * 10, 10) + "}";
        } else if (path.length == 4 && path[3].equals("tracks") && path[1].matches("users|playlists")) {
            long id = Long.parseLong(path[2]);
            boolean user = path[1].equals("users");
            body = json(base, filter(i -> user ? i % 2 + 1 == id : i % id == 0),
                    Integer.parseInt(query.get("offset")), Integer.parseInt(query.get("limit")));
            if (query.getOrDefault("client_id", "").isEmpty()) {
                status = 401;
                body = "{\"error\":\"client_id required\"}";
            }
        } else {
            status = 404;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<Integer> filter(IntPredicate test) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= 60; i++)
            if (test.test(i)) ids.add(i);
        return ids;
    }

    private static String json(String base, List<Integer> ids, int offset, int limit) {
        StringBuilder json = new StringBuilder("[");
        for (int n = Math.max(0, offset); n < Math.min(ids.size(), offset + limit); n++) {
            int i = ids.get(n);
            json.append(json.length() > 1 ? "," : "").append(String.format("{\"id\":%d,\"title\":\"Track %1$d\",\"user\":{\"username\":\"User %d\"},"
                    + "\"stream_url\":\"%s/tracks/%1$d/stream\",\"download_url\":\"%3$s/tracks/%1$d/download\",\"permalink_url\":\"%3$s/tracks/%1$d\"}", i, i % 2 + 1, base));
        }
        return json.append("]").toString();
    }
}
