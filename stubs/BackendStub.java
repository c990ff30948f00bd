// Stand-in for the SDK's backend, which can't be had here. It serves what OkHttpMassiveApi
// calls, on 127.0.0.1 only: POST sdk/config?uid=, telemetry/ping?source= and telemetry?source=.
// Requests without an x-api-key header, or with a blank one, are refused with 401. It counts the
// request bytes it served for each uid and reports that total in the ping reply.
//
// Run: java stubs/BackendStub.java PORT   (PORT 0 picks a free port; the first line printed
// is the base URL)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    private static final Pattern UID = Pattern.compile("\"uid\"\\s*:\\s*\"([^\"]*)\"");
    private static final Map<String, Long> TRAFFIC = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendStub::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        if (key == null || key.isBlank()) {
            send(exchange, 401, "{\"error\":\"missing x-api-key\"}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();

        if (path.endsWith("/sdk/config")) {
            String uid = query.get("uid");
            if (uid == null || uid.isBlank()) {
                send(exchange, 400, "{\"error\":\"uid is required\"}");
                return;
            }
            count(uid, body.length);
            send(exchange, 200, "{\"uid\":\"" + uid + "\"}");
        } else if (path.endsWith("/telemetry/ping") || path.endsWith("/telemetry")) {
            Matcher uid = UID.matcher(new String(body, StandardCharsets.UTF_8));
            if (query.get("source") == null || !uid.find()) {
                send(exchange, 400, "{\"error\":\"source and uid are required\"}");
                return;
            }
            long total = count(uid.group(1), body.length);
            send(exchange, 200, path.endsWith("/ping") ? "{\"traffic\":" + total + "}" : "{}");
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static long count(String uid, long bytes) {
        return TRAFFIC.merge(uid, bytes, Long::sum);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
