/*
 * Stand-in of an Apache Unomi 1.x context server (version 1.5.7; no registry serves a 1.x server), in memory, with
 * the calls that 002_org sends:
 *   GET /cxs/privacy/info, GET /cxs/cluster (this server as its only node);
 *   items stored by id: GET, POST and DELETE below /cxs/rules, /cxs/segments, /cxs/campaigns, /cxs/goals,
 *   /cxs/definitions/{conditions,actions}, /cxs/profiles/{properties,personas}; POST /cxs/patches/apply;
 *   POST /cxs/profiles: a visitor's profile (itemId, properties) saved;
 *   POST /context.json and /eventcollector: the visitor's profile (cookie context-profile-id) and session, the
 *   events recorded (one without a time, absent or null, stamped on receipt) and run through the stored rules (their
 *   setPropertyAction on the profile), the personalizations answered with the contents whose filters match the
 *   profile, else the fallback;
 *   POST /cxs/query/event/target.properties.goalId: the optimization test events that match the query's condition
 *   (when it has one; dates compared as dates) counted by goal;
 *   POST /cxs/goals/<goal>/report: the goal's conversions split by a profile property.
 * Conditions: boolean, not, match-all, event type, profile and event properties, form events and their source page.
 * The /cxs calls need Basic authentication with the user and password given at start.
 *
 *   java org.selveno.stubs.unomi1.ContextServer PORT [USER PASSWORD]      (karaf karaf when not given)
 */
package org.selveno.stubs.unomi1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContextServer {

    private final HttpServer server;
    private final String authorization;
    private final Map<String, Map<String, JSONObject>> items = new LinkedHashMap<>();
    private final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    private final Map<String, String> profileOfSession = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();

    public ContextServer(int port, String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ContextServer server = new ContextServer(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "karaf",
                args.length > 2 ? args[2] : "karaf");
        server.start();
        System.out.println("Context server stand-in (Apache Unomi 1.5.7) on " + server.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (path.equals("/context.json") || path.equals("/eventcollector")) {
                // The pages' tracker calls from the site's origin, with the visitor's cookies.
                String origin = exchange.getRequestHeaders().getFirst("Origin");
                if (origin != null) {
                    exchange.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
                    exchange.getResponseHeaders().set("Access-Control-Allow-Credentials", "true");
                }
                context(exchange, path, body);
            } else if (!path.startsWith("/cxs/")) {
                send(exchange, 404, null);
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cxs\"");
                send(exchange, 401, null);
            } else if (path.equals("/cxs/privacy/info")) {
                send(exchange, 200, new JSONObject().put("serverIdentifier", "unomi1-stand-in").put("serverVersion", "1.5.7").toString());
            } else if (path.equals("/cxs/cluster")) {
                send(exchange, 200, new JSONArray().put(new JSONObject().put("publicHostAddress", getUrl())
                        .put("internalHostAddress", getUrl()).put("data", true)).toString());
            } else if (path.equals("/cxs/query/event/target.properties.goalId") && method.equals("POST")) {
                send(exchange, 200, countGoals(new JSONObject(body.isBlank() ? "{}" : body).optJSONObject("condition")).toString());
            } else if (path.equals("/cxs/profiles") && method.equals("POST")) {
                JSONObject profile = new JSONObject(body);
                if (!profile.has("properties")) {
                    profile.put("properties", new JSONObject());
                }
                profiles.put(profile.getString("itemId"), profile);
                send(exchange, 200, profile.toString());
            } else if (path.matches("/cxs/goals/[^/]+/report") && method.equals("POST")) {
                JSONObject goal = items.getOrDefault("goals", Map.of()).get(path.split("/")[3]);
                send(exchange, goal == null ? 404 : 200, goal == null ? null
                        : goalReport(goal, new JSONObject(body).getJSONObject("aggregate").getString("property")).toString());
            } else if (path.equals("/cxs/patches/apply") && method.equals("POST")) {
                // The request body is sent back unchanged and no stored item is altered, whereas
                // Unomi applies the patch to the item that the patch names.
                send(exchange, 200, body);
            } else {
                items(exchange, path.substring("/cxs/".length()), method, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
        }
    }

    /** An item's type is its path (as in rules, definitions/conditions), its id that of its metadata or itemId. */
    private void items(HttpExchange exchange, String path, String method, String body) throws IOException {
        String type = path.replaceAll("/+$", "");
        String id = null;
        if (!items.containsKey(type) && type.contains("/") && !type.startsWith("definitions/") && !type.startsWith("profiles/")
                || type.matches("(definitions|profiles)/[^/]+/.+")) {
            id = type.substring(type.lastIndexOf('/') + 1);
            type = type.substring(0, type.lastIndexOf('/'));
        }
        Map<String, JSONObject> ofType = items.computeIfAbsent(type, t -> new LinkedHashMap<>());
        if (method.equals("POST") && id == null) {
            JSONObject item = new JSONObject(body);
            String itemId = item.has("metadata") ? item.getJSONObject("metadata").getString("id") : item.getString("itemId");
            // The item is only stored: a posted segment is never evaluated here, so no profile is
            // ever placed in a segment, unlike Unomi, which computes a profile's segments from the
            // stored segment conditions.
            ofType.put(itemId, item);
            send(exchange, 200, null);
        } else if (method.equals("GET") && id == null) {
            JSONArray metadata = new JSONArray();
            ofType.values().forEach(item -> metadata.put(item.optJSONObject("metadata")));
            send(exchange, 200, metadata.toString());
        } else if (method.equals("GET")) {
            JSONObject item = ofType.get(id);
            send(exchange, item == null ? 204 : 200, item == null ? null : item.toString());
        } else if (method.equals("DELETE") && id != null) {
            ofType.remove(id);
            send(exchange, 200, null);
        } else {
            send(exchange, 405, null);
        }
    }

    /** /context.json and /eventcollector: the visitor's profile, its events through the rules, personalizations. */
    private void context(HttpExchange exchange, String path, String body) throws IOException {
        JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String sessionId = query.getOrDefault("sessionId", request.optString("sessionId", null));
        String profileId = cookie(exchange, "context-profile-id");
        if (profileId == null && sessionId != null) {
            profileId = profileOfSession.get(sessionId);
        }
        if (profileId == null || !profiles.containsKey(profileId)) {
            profileId = profileId != null ? profileId : UUID.randomUUID().toString();
            profiles.put(profileId, new JSONObject().put("itemId", profileId).put("properties", new JSONObject()));
        }
        if (sessionId != null) {
            profileOfSession.put(sessionId, profileId);
        }
        JSONObject profile = profiles.get(profileId);
        JSONArray sent = request.optJSONArray("events");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject event = sent.getJSONObject(i).put("profileId", profileId).put("sessionId", sessionId);
            if (event.isNull("timeStamp")) {
                event.put("timeStamp", Instant.now().toString());
            }
            events.add(event);
            runRules(event, profile);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "context-profile-id=" + profileId + "; Path=/");
        JSONObject response = new JSONObject().put("profileId", profileId).put("sessionId", sessionId);
        if (path.equals("/eventcollector")) {
            send(exchange, 200, response.put("updated", sent != null ? sent.length() : 0).toString());
            return;
        }
        response.put("profileProperties", profile.getJSONObject("properties"));
        JSONObject personalizations = new JSONObject();
        JSONArray requested = request.optJSONArray("personalizations");
        for (int i = 0; requested != null && i < requested.length(); i++) {
            JSONObject personalization = requested.getJSONObject(i);
            JSONArray chosen = new JSONArray();
            JSONArray contents = personalization.optJSONArray("contents");
            for (int j = 0; contents != null && j < contents.length(); j++) {
                JSONObject content = contents.getJSONObject(j);
                if (filtersMatch(content.optJSONArray("filters"), profile, null)) {
                    chosen.put(content.getString("id"));
                }
            }
            JSONObject options = personalization.optJSONObject("strategyOptions");
            if (chosen.isEmpty() && options != null && options.has("fallback")) {
                chosen.put(options.get("fallback").toString());
            }
            personalizations.put(personalization.getString("id"), chosen);
        }
        send(exchange, 200, response.put("personalizations", personalizations).toString());
    }

    /** The stored rules whose condition matches the event set the profile properties of their setPropertyActions. */
    private void runRules(JSONObject event, JSONObject profile) {
        for (JSONObject rule : items.getOrDefault("rules", Map.of()).values()) {
            JSONObject metadata = rule.optJSONObject("metadata");
            if (metadata != null && !metadata.optBoolean("enabled", true) || !rule.has("condition")
                    || !matches(rule.getJSONObject("condition"), profile, event)) {
                continue;
            }
            JSONArray actions = rule.optJSONArray("actions");
            for (int i = 0; actions != null && i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                JSONObject parameters = action.optJSONObject("parameterValues");
                // Only setPropertyAction is carried out; a matching rule's other actions are
                // skipped without error, whereas Unomi runs every action of the rule through its
                // registered action executors.
                if ("setPropertyAction".equals(action.optString("type")) && parameters != null) {
                    String name = dotted(parameters.getString("setPropertyName")).replaceFirst("^properties\\.", "");
                    Object value = parameters.opt("setPropertyValue");
                    if (value instanceof String && ((String) value).startsWith("eventProperty::")) {
                        value = property(event, dotted(((String) value).substring("eventProperty::".length())));
                    }
                    profile.getJSONObject("properties").put(name, value == null ? JSONObject.NULL : value);
                }
            }
        }
    }

    private boolean filtersMatch(JSONArray filters, JSONObject profile, JSONObject event) {
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject condition = filters.getJSONObject(i).optJSONObject("condition");
            if (condition != null && !matches(condition, profile, event)) {
                return false;
            }
        }
        return true;
    }

    /** The condition types that the module sends: boolean, match-all, event type, profile and event properties. */
    private boolean matches(JSONObject condition, JSONObject profile, JSONObject event) {
        String type = condition.optString("type");
        JSONObject parameters = condition.optJSONObject("parameterValues");
        if (parameters == null) {
            parameters = new JSONObject();
        }
        switch (type) {
            case "matchAllCondition":
                return true;
            case "booleanCondition":
                boolean and = !"or".equalsIgnoreCase(parameters.optString("operator", "and"));
                JSONArray subConditions = parameters.optJSONArray("subConditions");
                for (int i = 0; subConditions != null && i < subConditions.length(); i++) {
                    boolean match = matches(subConditions.getJSONObject(i), profile, event);
                    if (match != and) {
                        return match;
                    }
                }
                return and;
            case "notCondition":
                return !matches(parameters.getJSONObject("subCondition"), profile, event);
            case "eventTypeCondition":
                return event != null && parameters.optString("eventTypeId").equals(event.optString("eventType"));
            case "profilePropertyCondition":
                return compare(property(profile, parameters.getString("propertyName")), parameters);
            case "eventPropertyCondition":
                return event != null && compare(property(event, parameters.getString("propertyName")), parameters);
            case "formEventCondition":
                return event != null && "form".equals(event.optString("eventType"))
                        && parameters.optString("formId").equals(property(event, "target.itemId"));
            case "sourceEventPropertyCondition":
                return event != null && (!parameters.has("path")
                        || parameters.getString("path").equals(property(event, "source.properties.pageInfo.pagePath")))
                        && (!parameters.has("id") || parameters.getString("id").equals(property(event, "source.itemId")));
            default:
                // An unknown condition type ends the request with 400 through the catch in handle,
                // whereas Unomi evaluates any condition type registered with it, not just these.
                throw new IllegalArgumentException("Condition type not served by the stand-in: " + type);
        }
    }

    private static boolean compare(Object actual, JSONObject parameters) {
        String operator = parameters.optString("comparisonOperator", "equals");
        Object expected = parameters.has("propertyValue") ? parameters.get("propertyValue")
                : parameters.has("propertyValueInteger") ? parameters.get("propertyValueInteger")
                : parameters.has("propertyValueDate") ? parameters.get("propertyValueDate") : null;
        switch (operator) {
            case "exists":
                return actual != null && actual != JSONObject.NULL;
            case "missing":
                return actual == null || actual == JSONObject.NULL;
            case "equals":
                return actual != null && String.valueOf(actual).equals(String.valueOf(expected));
            case "notEquals":
                return actual == null || !String.valueOf(actual).equals(String.valueOf(expected));
            case "contains":
                return actual != null && String.valueOf(actual).contains(String.valueOf(expected));
            case "greaterThan":
            case "greaterThanOrEqualTo":
            case "lessThan":
            case "lessThanOrEqualTo":
                if (actual == null) {
                    return false;
                }
                int order = actual instanceof Number && expected instanceof Number
                        ? Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue())
                        : instant(actual) != null && instant(expected) != null ? instant(actual).compareTo(instant(expected))
                        : String.valueOf(actual).compareTo(String.valueOf(expected));
                return operator.startsWith("greater") ? order > 0 || order == 0 && operator.endsWith("EqualTo")
                        : order < 0 || order == 0 && operator.endsWith("EqualTo");
            default:
                // Operators that Unomi accepts, such as between, in or startsWith, also end the
                // request with 400 here.
                throw new IllegalArgumentException("Comparison not served by the stand-in: " + operator);
        }
    }

    /** A date as epoch milliseconds or ISO 8601 text (as events and queries give it), else null. */
    private static Instant instant(Object value) {
        try {
            return value instanceof Number ? Instant.ofEpochMilli(((Number) value).longValue())
                    : OffsetDateTime.parse(String.valueOf(value)).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** A property named as properties(email) becomes properties.email. */
    private static String dotted(String name) {
        return name.replaceAll("^properties\\((.*)\\)$", "properties.$1");
    }

    /** The value at a dotted path (as in properties.age or target.properties.goalId), or null. */
    private static Object property(JSONObject item, String path) {
        Object current = item;
        for (String part : path.split("\\.")) {
            if (!(current instanceof JSONObject) || !((JSONObject) current).has(part)) {
                return null;
            }
            current = ((JSONObject) current).get(part);
        }
        return current;
    }

    /** The optimization test events (since the time of the query's condition, when it has one) counted by goal. */
    private JSONObject countGoals(JSONObject condition) {
        JSONObject counts = new JSONObject();
        for (JSONObject event : events) {
            Object goalId = property(event, "target.properties.goalId");
            if ("optimizationTestEvent".equals(event.optString("eventType")) && goalId != null
                    && (condition == null || matches(condition, null, event))) {
                counts.put(goalId.toString(), counts.optLong(goalId.toString()) + 1);
            }
        }
        return counts;
    }

    /**
     * The goal's report split by a profile property: per value, the profiles that sent an event matching the goal's
     * start event (any event without one), those that also sent one matching its target event, and their ratio.
     */
    private JSONObject goalReport(JSONObject goal, String property) {
        Map<String, long[]> counts = new LinkedHashMap<>();
        long[] all = new long[2];
        for (JSONObject profile : profiles.values()) {
            Object key = property(profile, property);
            boolean started = false;
            boolean reached = false;
            for (JSONObject event : events) {
                if (profile.getString("itemId").equals(event.optString("profileId"))) {
                    started |= !goal.has("startEvent") || matches(goal.getJSONObject("startEvent"), profile, event);
                    reached |= goal.has("targetEvent") && matches(goal.getJSONObject("targetEvent"), profile, event);
                }
            }
            if (key != null && started) {
                long[] count = counts.computeIfAbsent(key.toString(), k -> new long[2]);
                count[0]++;
                count[1] += reached ? 1 : 0;
                all[0]++;
                all[1] += reached ? 1 : 0;
            }
        }
        JSONArray split = new JSONArray();
        counts.forEach((key, count) -> split.put(stat(key, count, all[0])));
        return new JSONObject().put("globalStats", stat(null, all, all[0])).put("split", split);
    }

    private static JSONObject stat(String key, long[] count, long total) {
        return new JSONObject().put("key", key == null ? JSONObject.NULL : key).put("startCount", count[0])
                .put("targetCount", count[1]).put("conversionRate", count[0] == 0 ? 0 : (double) count[1] / count[0])
                .put("percentage", total == 0 ? 0 : (double) count[0] / total);
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name) && !pair[1].isEmpty()) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0 && status != 204) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
