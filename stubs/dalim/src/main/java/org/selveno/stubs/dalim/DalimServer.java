/*
 * Stand-in of the Dalim DAM server's JSON-RPC interface (POST /Esprit/public/Interface/rpc), in memory, on
 * 127.0.0.1. Every request needs HTTP Basic authentication of the server's one user. A request body is a JSON-RPC
 * batch; "admin.login" opens a session and sets its cookie, every other method needs the cookie of a live session
 * (401 otherwise: a session ends after its idle timeout, and sessions live in memory, lost when the server restarts). The store of folders and files
 * (id, path) is loaded from a JSON file at start. Methods: admin.login; file.search {query} (files whose name
 * contains the query, any case); file.get {id}; folder.children {path}.
 */
package org.selveno.stubs.dalim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DalimServer {

    public static final String RPC_PATH = "/Esprit/public/Interface/rpc";
    static final String SESSION_COOKIE = "ESSESSIONID";

    private final HttpServer server;
    private final String authorization;
    private final JSONArray store;
    private final long sessionTimeoutMillis;
    /** Live sessions: id to the time of their last use. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();

    private DalimServer(int port, String user, String password, int sessionTimeoutSeconds, JSONArray store)
            throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password)
                .getBytes(StandardCharsets.UTF_8));
        this.store = store;
        this.sessionTimeoutMillis = sessionTimeoutSeconds * 1000L;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(RPC_PATH, this::handle);
        server.start();
    }

    /** Starts a server on the port (0: a free one) with the user, the sessions' idle timeout and the store. */
    public static DalimServer start(int port, String user, String password, int sessionTimeoutSeconds,
            JSONArray store) throws IOException {
        return new DalimServer(port, user, password, sessionTimeoutSeconds, store);
    }

    /** Starts a server with the settings of dalim.properties (each can be overridden by -Ddalim.KEY=...). */
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = DalimServer.class.getResourceAsStream("/dalim.properties")) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty("dalim." + key, settings.getProperty(key)));
        }
        JSONArray store;
        try (InputStream in = DalimServer.class.getResourceAsStream(settings.getProperty("store"))) {
            store = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        DalimServer server = start(Integer.parseInt(settings.getProperty("port")), settings.getProperty("user"),
                settings.getProperty("password"), Integer.parseInt(settings.getProperty("sessionTimeout")), store);
        System.out.println("Dalim stand-in serving on http://127.0.0.1:" + server.getPort() + RPC_PATH);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, null, "");
                return;
            }
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Dalim\"");
                send(exchange, 401, null, "");
                return;
            }
            JSONArray calls = new JSONArray(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String session = session(exchange.getRequestHeaders().get("Cookie"));
            JSONArray answers = new JSONArray();
            String newSession = null;
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                if ("admin.login".equals(call.optString("method"))) {
                    newSession = UUID.randomUUID().toString();
                    sessions.put(newSession, System.currentTimeMillis());
                    answers.put(new JSONObject().put("id", call.opt("id")).put("result", true));
                } else if (session == null && newSession == null) {
                    send(exchange, 401, null, "");
                    return;
                } else {
                    answers.put(answer(call));
                }
            }
            send(exchange, 200, newSession, answers.toString());
        } catch (RuntimeException e) {
            send(exchange, 400, null, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
        }
    }

    /** The live session named by the request's cookies, or null; using a session keeps it alive. */
    private String session(List<String> cookieHeaders) {
        for (String header : cookieHeaders == null ? List.<String>of() : cookieHeaders) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                long now = System.currentTimeMillis();
                if (pair[0].equals(SESSION_COOKIE) && pair.length == 2 && sessions.computeIfPresent(pair[1],
                        (id, lastUse) -> now - lastUse < sessionTimeoutMillis ? now : null) != null) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private JSONObject answer(JSONObject call) {
        JSONObject answer = new JSONObject().put("id", call.opt("id"));
        JSONObject params = call.optJSONObject("params", new JSONObject());
        switch (call.optString("method")) {
            case "file.search":
                String query = params.getString("query").toLowerCase(Locale.ROOT);
                return answer.put("result", select(file -> !file.optBoolean("folder")
                        && name(file).toLowerCase(Locale.ROOT).contains(query)));
            case "file.get":
                JSONArray found = select(file -> file.getString("id").equals(params.getString("id")));
                return found.isEmpty() ? answer.put("error", error(404, "No file " + params.getString("id")))
                        : answer.put("result", found.get(0));
            case "folder.children":
                String path = params.getString("path");
                return answer.put("result", select(file -> file.getString("path").equals(path + "/" + name(file))));
            default:
                return answer.put("error", error(-32601, "Method not found: " + call.optString("method")));
        }
    }

    private JSONArray select(java.util.function.Predicate<JSONObject> filter) {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < store.length(); i++) {
            JSONObject file = store.getJSONObject(i);
            if (filter.test(file)) {
                selected.put(new JSONObject(file.toMap()).put("name", name(file)));
            }
        }
        return selected;
    }

    private static String name(JSONObject file) {
        String path = file.getString("path");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, String newSession, String body) throws IOException {
        if (newSession != null) {
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + newSession + "; Path=/");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
