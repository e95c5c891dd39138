// Stand-in for the Voxel Panel dashboard: a plain HTTP server on 127.0.0.1 answering the /agent/
// requests of PANEL-API.md. Pairing codes given at start are exchanged once each for a new server id
// and api key; every other /agent/ request must carry a pair it issued, else 401. Answers queued for a
// path are given first, one per request, then the path's default, which asks for nothing.
//   java standin.VoxelPanel PORT [PAIRING-CODE ...]
// Its own routes, for a person or a test:
//   POST /panel/queue?path=/agent/poll[&status=500]   body: the JSON answer to give once
//   PUT  /panel/jars/{job id}                         body: an upload job's jar
//   GET  /panel/requests                              every request received, with its body
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VoxelPanel implements AutoCloseable {
    private record Answer(int status, JsonObject body) {}

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Set<String> codes = new HashSet<>();
    private final Map<String, String> issued = new HashMap<>();
    private final Map<String, Deque<Answer>> queued = new HashMap<>();
    private final Map<String, byte[]> jars = new HashMap<>();
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();

    public VoxelPanel(int port, Collection<String> pairingCodes) throws IOException {
        codes.addAll(pairingCodes);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new VoxelPanel(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Voxel Panel stand-in on http://127.0.0.1:" + args[0]);
    }

    public int port() { return server.getAddress().getPort(); }
    @Override public void close() { server.stop(0); }

    public synchronized void queue(String path, int status, JsonObject answer) { queued.computeIfAbsent(path, key -> new ArrayDeque<>()).add(new Answer(status, answer)); }
    public synchronized void storeJar(String jobId, byte[] jar) { jars.put(jobId, jar); }

    /** The bodies of every request received on a path, oldest first. */
    public List<JsonObject> requests(String path) {
        return received.stream().filter(request -> request.get("path").getAsString().equals(path))
                .map(request -> request.get("body").isJsonObject() ? request.getAsJsonObject("body") : new JsonObject()).toList();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/panel/")) { own(exchange, method, path, raw); return; }
            String text = new String(raw, StandardCharsets.UTF_8);
            JsonElement body;
            try { body = text.isBlank() ? null : JsonParser.parseString(text); } catch (RuntimeException notJson) { body = null; }
            JsonObject request = new JsonObject();
            request.addProperty("method", method); request.addProperty("path", path); request.add("body", body);
            received.add(request);
            System.out.println(method + " " + path + (text.isBlank() ? "" : " " + text));
            answer(exchange, path, body instanceof JsonObject object ? object : new JsonObject());
        } catch (RuntimeException error) {
            System.out.println("Could not answer: " + error);
            throw error;
        }
    }

    private synchronized void answer(HttpExchange exchange, String path, JsonObject body) throws IOException {
        if (path.equals("/agent/pair") && (queued.getOrDefault(path, new ArrayDeque<>()).isEmpty())) {
            String code = body.has("pairing_code") ? body.get("pairing_code").getAsString() : "";
            if (!codes.remove(code)) { send(exchange, 403, "{\"error\":\"unknown pairing code\"}"); return; }
            String sid = token(24), key = token(43);
            issued.put(key, sid);
            JsonObject pair = new JsonObject(); pair.addProperty("server_id", sid); pair.addProperty("api_key", key);
            send(exchange, 200, pair.toString());
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization"), sid = exchange.getRequestHeaders().getFirst("X-Server-ID");
        if (!path.equals("/agent/pair") && (auth == null || !auth.startsWith("Bearer ") || sid == null || !sid.equals(issued.get(auth.substring(7))))) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        Answer next = queued.getOrDefault(path, new ArrayDeque<>()).poll();
        if (next != null) {
            if (path.equals("/agent/player-desk/sync") && !next.body.has("batch_id")) next.body.add("batch_id", body.get("batch_id"));
            send(exchange, next.status, next.body.toString());
            return;
        }
        if (path.startsWith("/agent/plugin-jobs/") && path.endsWith("/artifact")) {
            byte[] jar = jars.get(path.substring("/agent/plugin-jobs/".length(), path.length() - "/artifact".length()));
            if (jar == null) send(exchange, 404, "{}");
            else { exchange.sendResponseHeaders(200, jar.length); exchange.getResponseBody().write(jar); }
            return;
        }
        String fallback = switch (path) {
            case "/agent/heartbeat", "/agent/complete", "/agent/plugin-jobs/complete", "/agent/config-snapshot", "/agent/player-desk/result" -> "{}";
            case "/agent/poll" -> "{\"actions\":[]}";
            case "/agent/plugin-jobs/poll" -> "{\"job\":null}";
            case "/agent/command-desk/sync" -> "{\"policy\":{\"lease_ms\":0,\"audit\":false,\"logs\":false},\"commands\":[]}";
            case "/agent/player-desk/sync" -> "{\"batch_id\":" + body.get("batch_id") + ",\"diagnostics_lease_ms\":0,\"flows\":[],\"jobs\":[]}";
            case "/agent/connection-policy" -> "{\"protocol\":\"multi-panel-v1\"}";
            default -> null;
        };
        if (fallback == null) send(exchange, 404, "{}"); else send(exchange, 200, fallback);
    }

    private void own(HttpExchange exchange, String method, String path, byte[] raw) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> parameters = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) { String[] parts = pair.split("=", 2); parameters.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : ""); }
        if (method.equals("POST") && path.equals("/panel/queue") && parameters.containsKey("path")) {
            queue(parameters.get("path"), Integer.parseInt(parameters.getOrDefault("status", "200")), JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject());
            send(exchange, 200, "{}");
        } else if (method.equals("PUT") && path.startsWith("/panel/jars/")) {
            storeJar(path.substring("/panel/jars/".length()), raw);
            send(exchange, 200, "{}");
        } else if (method.equals("GET") && path.equals("/panel/requests")) {
            JsonArray all = new JsonArray(); received.forEach(all::add);
            send(exchange, 200, all.toString());
        } else send(exchange, 404, "{}");
    }

    private String token(int length) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) value.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        return value.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
