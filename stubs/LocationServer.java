/*
 * Stand-in for the app's own back end at baseUrl, which can't be had here. It takes the tracking
 * service's upload, POST <baseUrl>/locations with {"workerId": "...", "points": [{...}, ...]}, refuses one
 * without an Authorization header (401), keeps the points it received, prints each batch and answers
 * {"stored": <points in this batch>, "total": <points kept>}. Listens on 127.0.0.1.
 * Start: java stubs/LocationServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationServer {
    private static final Pattern WORKER_ID = Pattern.compile("\"workerId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern POINTS = Pattern.compile("\"points\"\\s*:\\s*\\[");
    private static final List<String> kept = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LocationServer::handle);
        server.start();
        System.out.println("location stand-in listening on http://127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher worker = WORKER_ID.matcher(body);
        Matcher points = POINTS.matcher(body);
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().endsWith("/locations")) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        } else if (auth == null || auth.isEmpty()) {
            reply(exchange, 401, "{\"error\":\"Authorization required\"}");
        } else if (!worker.find() || !points.find()) {
            reply(exchange, 400, "{\"error\":\"workerId and points are required\"}");
        } else {
            List<String> batch = objectsOf(body, points.end());
            kept.addAll(batch);
            System.out.println("batch from " + worker.group(1) + " (" + auth + "): " + batch.size() + " points");
            batch.forEach(point -> System.out.println("  " + point));
            reply(exchange, 200, "{\"stored\":" + batch.size() + ",\"total\":" + kept.size() + "}");
        }
    }

    /** The {...} objects of the array that starts at from, up to its closing bracket. */
    private static List<String> objectsOf(String json, int from) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = from; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                objects.add(json.substring(start, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return objects;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
