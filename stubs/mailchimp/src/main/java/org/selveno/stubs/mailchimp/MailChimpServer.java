/*
 * Stand-in of the MailChimp API 2.0 server (the API is retired): POST /2.0/<method>.json with a JSON body that
 * carries "apikey", answered in JSON; errors answer HTTP 500 with {"status":"error","code","name","error"}. Also
 * POST /1.3/?method=getAccountDetails (URL-encoded JSON body). Accounts, their lists, webhooks, campaigns and
 * templates are kept in memory; only the methods that 033_mailchimp calls are served.
 *
 *   java org.selveno.stubs.mailchimp.MailChimpServer PORT APIKEY [LIST NAME...]
 * serves on 127.0.0.1:PORT one account, known by APIKEY (as in 0123456789abcdef-us1), with those lists.
 */
package org.selveno.stubs.mailchimp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailChimpServer {

    /** A refused call: MailChimp's error code and name. */
    static class ApiError extends RuntimeException {
        final int code;
        final String name;

        ApiError(int code, String name, String message) {
            super(message);
            this.code = code;
            this.name = name;
        }
    }

    static class Account {
        final JSONObject details;
        final Map<String, JSONObject> lists = new LinkedHashMap<>();
        final Map<String, JSONObject> campaigns = new LinkedHashMap<>();
        final Map<Integer, JSONObject> templates = new LinkedHashMap<>();

        Account(JSONObject details) {
            this.details = details;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final HttpServer server;

    public MailChimpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MailChimpServer server = new MailChimpServer(Integer.parseInt(args[0]));
        server.addAccount(args[1], "demo");
        for (int i = 2; i < args.length; i++) {
            System.out.println("List " + args[i] + ": " + server.addList(args[1], args[i]));
        }
        System.out.println("MailChimp API 2.0 stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Opens an account known by that API key. */
    public synchronized void addAccount(String apiKey, String username) {
        JSONObject contact = new JSONObject().put("fname", username).put("lname", "").put("email", username
                + "@example.com").put("company", "");
        // helper/account-details answers just this object here: username, a random user_id, and a
        // contact with an example.com address and an empty last name and company. MailChimp's own
        // answer carries many more account fields.
        accounts.put(apiKey, new Account(new JSONObject().put("username", username)
                .put("user_id", UUID.randomUUID().toString().replace("-", "").substring(0, 25)).put("contact", contact)));
    }

    /** Adds a list to the account and answers its id. */
    public synchronized String addList(String apiKey, String name) {
        String id = Integer.toHexString(ids.incrementAndGet() * 7919);
        JSONArray mergeVars = new JSONArray();
        String[][] vars = {{"EMAIL", "Email Address", "email", "true"}, {"FNAME", "First Name", "text", "false"},
            {"LNAME", "Last Name", "text", "false"}};
        for (String[] var : vars) {
            mergeVars.put(new JSONObject().put("id", mergeVars.length()).put("tag", var[0]).put("name", var[1])
                    .put("field_type", var[2]).put("req", Boolean.parseBoolean(var[3])).put("show", true)
                    .put("size", "25"));
        }
        // Each list starts with a member_count of 0, and no method here ever adds members, so
        // every list stays empty. In MailChimp the count follows the list's subscribers; here a
        // sent campaign's emails_sent is therefore always 0.
        accounts.get(apiKey).lists.put(id, new JSONObject().put("id", id).put("web_id", ids.incrementAndGet())
                .put("name", name).put("date_created", now()).put("visibility", "pub")
                .put("stats", new JSONObject().put("member_count", 0)).put("merge_vars", mergeVars)
                .put("webhooks", new JSONArray()));
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String method;
            if (path.startsWith("/1.3") && query != null && query.startsWith("method=")) {
                method = query.substring("method=".length()).split("&")[0];
                body = URLDecoder.decode(body, StandardCharsets.UTF_8);
            } else if (path.startsWith("/2.0/") && path.endsWith(".json")) {
                method = path.substring("/2.0/".length(), path.length() - ".json".length()).replaceFirst("^/+", "");
            } else {
                throw new ApiError(-32601, "Invalid_Method", "Not a method: " + path);
            }
            JSONObject params = body.isBlank() ? new JSONObject() : new JSONObject(body);
            synchronized (this) {
                Account account = accounts.get(params.optString("apikey"));
                if (account == null) {
                    throw new ApiError(104, "Invalid_ApiKey", "Invalid MailChimp API key: " + params.optString("apikey"));
                }
                answer = call(account, method, params).toString();
            }
        } catch (ApiError e) {
            status = 500;
            answer = new JSONObject().put("status", "error").put("code", e.code).put("name", e.name)
                    .put("error", e.getMessage()).toString();
        } catch (RuntimeException e) {
            status = 500;
            answer = new JSONObject().put("status", "error").put("code", -100).put("name", "ValidationError")
                    .put("error", String.valueOf(e.getMessage())).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object call(Account account, String method, JSONObject params) {
        switch (method) {
            case "helper/ping":
                return new JSONObject().put("msg", "Everything's Chimpy!");
            case "helper/account-details":
            case "getAccountDetails":
                return account.details;
            case "lists/list":
                // lists/list here ignores any filters, sort_field and sort_dir in the call and
                // pages through every list of the account in creation order, whereas MailChimp
                // applies those parameters.
                return page(account.lists.values().toArray(new JSONObject[0]), params, list -> true);
            case "lists/merge-vars": {
                JSONArray data = new JSONArray();
                JSONArray errors = new JSONArray();
                JSONArray listIds = params.optJSONArray("id") != null ? params.getJSONArray("id") : new JSONArray();
                for (int i = 0; i < listIds.length(); i++) {
                    JSONObject list = account.lists.get(listIds.getString(i));
                    if (list == null) {
                        errors.put(new JSONObject().put("id", listIds.getString(i)).put("code", 200)
                                .put("error", "Invalid MailChimp List ID: " + listIds.getString(i)));
                    } else {
                        data.put(new JSONObject().put("id", list.get("id")).put("name", list.get("name"))
                                .put("merge_vars", list.get("merge_vars")));
                    }
                }
                return new JSONObject().put("success_count", data.length()).put("error_count", errors.length())
                        .put("data", data).put("errors", errors);
            }
            case "lists/webhooks":
                return list(account, params).getJSONArray("webhooks");
            case "lists/webhook-add": {
                String url = params.getString("url");
                if (url.contains("mailchimp")) {
                    throw new ApiError(-100, "ValidationError", "The URL may not contain \"mailchimp\"");
                }
                JSONArray webhooks = list(account, params).getJSONArray("webhooks");
                JSONObject actions = new JSONObject();
                for (String action : new String[] {"subscribe", "unsubscribe", "profile", "cleaned", "upemail",
                    "campaign"}) {
                    actions.put(action, flag(params.optJSONObject("actions"), action));
                }
                JSONObject sources = new JSONObject();
                for (String source : new String[] {"user", "admin", "api"}) {
                    sources.put(source, flag(params.optJSONObject("sources"), source));
                }
                int id = ids.incrementAndGet();
                webhooks.put(new JSONObject().put("id", id).put("url", url).put("actions", actions)
                        .put("sources", sources));
                return new JSONObject().put("id", id);
            }
            case "lists/webhook-del": {
                JSONArray webhooks = list(account, params).getJSONArray("webhooks");
                for (int i = 0; i < webhooks.length(); i++) {
                    if (webhooks.getJSONObject(i).getString("url").equals(params.getString("url"))) {
                        webhooks.remove(i);
                        return complete();
                    }
                }
                throw new ApiError(-100, "ValidationError", "No webhook " + params.getString("url"));
            }
            case "campaigns/create":
                return createCampaign(account, params);
            case "campaigns/list": {
                JSONObject filters = params.optJSONObject("filters") != null ? params.getJSONObject("filters")
                        : new JSONObject();
                return page(account.campaigns.values().toArray(new JSONObject[0]), params, campaign -> {
                    for (String filter : filters.keySet()) {
                        String field = filter.equals("campaign_id") ? "id" : filter;
                        if (!String.valueOf(filters.get(filter)).equals(campaign.opt(field) + "")) {
                            return false;
                        }
                    }
                    return true;
                });
            }
            case "campaigns/update": {
                JSONObject campaign = campaign(account, params);
                String name = params.getString("name");
                JSONObject value = params.getJSONObject("value");
                if (name.equals("options")) {
                    if (value.has("list_id")) {
                        list(account, new JSONObject().put("id", value.get("list_id")));
                    }
                    value.keySet().forEach(key -> campaign.put(key, value.get(key)));
                } else if (name.equals("content")) {
                    campaign.put("content", value);
                } else {
                    throw new ApiError(-100, "ValidationError", "Cannot update " + name);
                }
                return new JSONObject().put("data", campaign).put("errors", new JSONArray());
            }
            case "campaigns/delete":
                campaign(account, params);
                account.campaigns.remove(params.getString("cid"));
                return complete();
            case "campaigns/send":
                // Sending only marks the campaign sent and copies the list's member_count into
                // emails_sent. No mail leaves this server, unlike MailChimp, which delivers the
                // campaign to the list's subscribers.
                sendable(campaign(account, params)).put("status", "sent").put("send_time", now()).put("emails_sent",
                        list(account, new JSONObject().put("id", campaign(account, params).get("list_id")))
                                .getJSONObject("stats").getInt("member_count"));
                return complete();
            case "campaigns/schedule":
                sendable(campaign(account, params)).put("status", "schedule")
                        .put("send_time", params.getString("schedule_time"));
                return complete();
            case "campaigns/pause":
                transition(campaign(account, params), "schedule", "paused");
                return complete();
            case "campaigns/resume":
                transition(campaign(account, params), "paused", "schedule");
                return complete();
            case "campaigns/replicate": {
                JSONObject copy = new JSONObject(campaign(account, params).toString());
                String id = Integer.toHexString(ids.incrementAndGet() * 104729);
                copy.put("id", id).put("web_id", ids.incrementAndGet()).put("status", "save").put("create_time", now())
                        .put("title", copy.optString("title") + " (copy)").remove("send_time");
                account.campaigns.put(id, copy);
                return copy;
            }
            case "templates/add": {
                String name = params.getString("name");
                for (JSONObject template : account.templates.values()) {
                    if (template.getString("name").equals(name)) {
                        throw new ApiError(-100, "ValidationError", "A template named " + name + " exists");
                    }
                }
                int id = ids.incrementAndGet();
                account.templates.put(id, new JSONObject().put("id", id).put("name", name)
                        .put("html", params.getString("html")).put("folder_id", params.opt("folder_id"))
                        .put("layout", "basic").put("category", "").put("date_created", now()).put("active", true)
                        .put("edit_source", true));
                return new JSONObject().put("template_id", id);
            }
            case "templates/list": {
                JSONObject types = params.optJSONObject("types") != null ? params.getJSONObject("types")
                        : new JSONObject().put("user", true);
                JSONObject filters = params.optJSONObject("filters") != null ? params.getJSONObject("filters")
                        : new JSONObject();
                JSONArray user = new JSONArray();
                for (JSONObject template : account.templates.values()) {
                    boolean active = template.getBoolean("active");
                    if (filters.optBoolean("inactive_only") ? !active : active || filters.optBoolean("include_inactive")) {
                        user.put(template);
                    }
                }
                // The gallery and base groups are always empty here, and the types object only
                // decides whether user templates appear. MailChimp fills those groups with its own
                // stock templates when they are asked for.
                return new JSONObject().put("user", types.optBoolean("user") ? user : new JSONArray())
                        .put("gallery", new JSONArray()).put("base", new JSONArray());
            }
            case "templates/get": {
                JSONObject template = template(account, params);
                return new JSONObject().put("source", template.getString("html"))
                        .put("preview", template.getString("html"));
            }
            case "templates/update": {
                JSONObject template = template(account, params);
                JSONObject values = params.getJSONObject("values");
                values.keySet().forEach(key -> template.put(key, values.get(key)));
                return complete();
            }
            case "templates/del":
                template(account, params).put("active", false);
                return complete();
            case "templates/undel":
                template(account, params).put("active", true);
                return complete();
            case "folders/list":
                // Always an empty array here, whatever folder_id a template was added with,
                // whereas MailChimp lists the account's folders of the requested type.
                return new JSONArray();
            default:
                throw new ApiError(-32601, "Invalid_Method", "Not a method: " + method);
        }
    }

    private JSONObject createCampaign(Account account, JSONObject params) {
        String type = params.getString("type");
        if (!type.matches("regular|plaintext|absplit|rss|auto")) {
            throw new ApiError(-100, "ValidationError", "Invalid campaign type: " + type);
        }
        JSONObject options = params.getJSONObject("options");
        list(account, new JSONObject().put("id", options.optString("list_id")));
        for (String required : new String[] {"subject", "from_email", "from_name"}) {
            if (options.optString(required).isEmpty()) {
                throw new ApiError(-100, "ValidationError", "The " + required + " option is required");
            }
        }
        String id = Integer.toHexString(ids.incrementAndGet() * 104729);
        JSONObject campaign = new JSONObject(options.toString()).put("id", id).put("web_id", ids.incrementAndGet())
                .put("type", type).put("status", "save").put("create_time", now()).put("emails_sent", 0)
                .put("content", params.optJSONObject("content") != null ? params.get("content") : new JSONObject());
        if (!campaign.has("title")) {
            campaign.put("title", options.getString("subject"));
        }
        account.campaigns.put(id, campaign);
        return campaign;
    }

    private static Object flag(JSONObject flags, String name) {
        return flags == null || !flags.has(name) || flags.getBoolean(name);
    }

    private static JSONObject complete() {
        return new JSONObject().put("complete", true);
    }

    private static JSONObject page(JSONObject[] items, JSONObject params, java.util.function.Predicate<JSONObject> keep) {
        JSONArray data = new JSONArray();
        int total = 0;
        int start = params.optInt("start", 0);
        int limit = params.optInt("limit", 25);
        for (JSONObject item : items) {
            if (keep.test(item)) {
                if (total >= start * limit && data.length() < limit) {
                    data.put(item);
                }
                total++;
            }
        }
        return new JSONObject().put("total", total).put("data", data).put("errors", new JSONArray());
    }

    private static JSONObject list(Account account, JSONObject params) {
        JSONObject list = account.lists.get(params.optString("id"));
        if (list == null) {
            throw new ApiError(200, "List_DoesNotExist", "Invalid MailChimp List ID: " + params.optString("id"));
        }
        return list;
    }

    private static JSONObject campaign(Account account, JSONObject params) {
        JSONObject campaign = account.campaigns.get(params.optString("cid"));
        if (campaign == null) {
            throw new ApiError(300, "Campaign_DoesNotExist", "Invalid campaign ID: " + params.optString("cid"));
        }
        return campaign;
    }

    private static JSONObject template(Account account, JSONObject params) {
        JSONObject template = account.templates.get(params.optInt("template_id"));
        if (template == null) {
            throw new ApiError(506, "Invalid_Template", "Invalid template ID: " + params.opt("template_id"));
        }
        return template;
    }

    private static JSONObject sendable(JSONObject campaign) {
        if (!campaign.getString("status").matches("save|paused|schedule")) {
            throw new ApiError(313, "Campaign_InvalidStatus", "Campaign " + campaign.get("id") + " is "
                    + campaign.get("status"));
        }
        return campaign;
    }

    private static void transition(JSONObject campaign, String from, String to) {
        if (!campaign.getString("status").equals(from)) {
            throw new ApiError(313, "Campaign_InvalidStatus", "Campaign " + campaign.get("id") + " is "
                    + campaign.get("status") + ", not " + from);
        }
        campaign.put("status", to);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
