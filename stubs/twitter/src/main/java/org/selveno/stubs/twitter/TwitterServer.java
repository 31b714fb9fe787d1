/*
 * Stand-in of the Twitter REST API 1.1, in memory, on 127.0.0.1: the calls the academy Twitter module makes through
 * twitter4j. GET /1.1/search/tweets.json?q= answers the tweets that carry every word of the query (a "#tag" word
 * only as that hashtag, a plain word also as a hashtag), newest first; GET /1.1/statuses/user_timeline.json the
 * tweets of the signed-in account's user; GET /1.1/account/verify_credentials.json that user. A request is signed
 * in when its OAuth header names the consumer key and access token of a known account (the stand-in does not check
 * the OAuth signature); otherwise it gets 401. Accounts, users and tweets are loaded from a JSON file at start.
 */
package org.selveno.stubs.twitter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TwitterServer {

    private final HttpServer server;
    private final JSONObject data;

    private TwitterServer(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/1.1/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0: a free one) with the accounts, users and tweets of data. */
    public static TwitterServer start(int port, JSONObject data) throws IOException {
        return new TwitterServer(port, data);
    }

    /** Starts a server with the settings of twitter.properties (each can be overridden by -Dtwitter.KEY=...). */
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = TwitterServer.class.getResourceAsStream("/twitter.properties")) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty("twitter." + key, settings.getProperty(key)));
        }
        try (InputStream in = TwitterServer.class.getResourceAsStream(settings.getProperty("data"))) {
            TwitterServer server = start(Integer.parseInt(settings.getProperty("port")),
                    new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            System.out.println("Twitter stand-in serving on http://127.0.0.1:" + server.getPort() + "/1.1/");
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject user = signedIn(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            send(exchange, 401, error(32, "Could not authenticate you."));
            return;
        }
        Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
        switch (exchange.getRequestURI().getPath()) {
            case "/1.1/account/verify_credentials.json":
                send(exchange, 200, user);
                return;
            case "/1.1/statuses/user_timeline.json":
                send(exchange, 200, tweets(tweet -> tweet.getLong("user") == user.getLong("id")));
                return;
            case "/1.1/search/tweets.json":
                String query = parameters.getOrDefault("q", "").trim();
                if (query.isEmpty()) {
                    send(exchange, 400, error(25, "Query parameters are missing."));
                    return;
                }
                List<String> words = Arrays.asList(query.toLowerCase(Locale.ROOT).split("\\s+"));
                send(exchange, 200, new JSONObject().put("statuses", tweets(tweet -> matches(tweet, words)))
                        .put("search_metadata", new JSONObject().put("query", query)));
                return;
            default:
                send(exchange, 404, error(34, "Sorry, that page does not exist."));
        }
    }

    /** The user of the account that the OAuth header names, or null. */
    private JSONObject signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new HashMap<>();
        for (String pair : authorization.substring(6).split(",")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2) {
                oauth.put(nameValue[0], decode(nameValue[1].replace("\"", "")));
            }
        }
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("consumerKey").equals(oauth.get("oauth_consumer_key"))
                    && account.getString("accessToken").equals(oauth.get("oauth_token"))) {
                return user(account.getLong("user"));
            }
        }
        return null;
    }

    private JSONObject user(long id) {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getLong("id") == id) {
                return users.getJSONObject(i).put("id_str", String.valueOf(id));
            }
        }
        throw new IllegalStateException("No user " + id);
    }

    /** The tweets that pass the filter, newest (highest id) first, each with its user. */
    private JSONArray tweets(java.util.function.Predicate<JSONObject> filter) {
        List<JSONObject> selected = new ArrayList<>();
        JSONArray tweets = data.getJSONArray("tweets");
        for (int i = 0; i < tweets.length(); i++) {
            JSONObject tweet = tweets.getJSONObject(i);
            if (filter.test(tweet)) {
                selected.add(new JSONObject(tweet.toMap()).put("id_str", tweet.get("id").toString())
                        .put("user", user(tweet.getLong("user"))));
            }
        }
        selected.sort((a, b) -> Long.compare(b.getLong("id"), a.getLong("id")));
        return new JSONArray(selected);
    }

    private static boolean matches(JSONObject tweet, List<String> words) {
        Set<String> tokens = Arrays.stream(tweet.getString("text").toLowerCase(Locale.ROOT).split("[^#@\\p{L}\\p{N}_]+"))
                .collect(Collectors.toSet());
        return words.stream().allMatch(word -> tokens.contains(word) || !word.startsWith("#") && tokens.contains("#" + word));
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(decode(nameValue[0]), nameValue.length == 2 ? decode(nameValue[1]) : "");
        }
        return parameters;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)
                .put("message", message)));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
