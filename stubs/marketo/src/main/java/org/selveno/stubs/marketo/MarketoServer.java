/*
 * Stand-in of the Marketo REST API server, in memory, for what 034_marketo calls: the OAuth client-credentials token
 * (GET /identity/oauth/token), and the design-studio files of the asset API: POST /rest/asset/v1/files.json
 * (multipart: file, name, folder as {"id":…,"type":"Folder"}) creates a file, POST
 * /rest/asset/v1/file/{id}/content.json (multipart: file) replaces its content, GET /rest/asset/v1/file/{id}.json
 * describes it; the file itself is served at its url. Asset calls carry access_token in the query string and answer
 * {"success", "errors":[{"code","message"}], "result":[…]}; tokens expire after their lifetime.
 *
 *   java org.selveno.stubs.marketo.MarketoServer PORT CLIENT_ID CLIENT_SECRET [FOLDER NAME...]
 * serves on 127.0.0.1:PORT one API client and those folders (their ids are printed).
 */
package org.selveno.stubs.marketo;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarketoServer extends HttpServlet {

    private static final Pattern CONTENT = Pattern.compile("/rest/asset/v1/file/(\\d+)/content\\.json");
    private static final Pattern FILE = Pattern.compile("/rest/asset/v1/file/(\\d+)\\.json");
    private static final Pattern SERVED = Pattern.compile("/rs/(\\d+)/.*");

    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<Integer, String> folders = new ConcurrentHashMap<>();
    private final Map<Integer, JSONObject> files = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> contents = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Server server;
    private volatile long tokenLifetime = 3600;

    public MarketoServer(int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(this);
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        MarketoServer server = new MarketoServer(Integer.parseInt(args[0]));
        server.addClient(args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            System.out.println("Folder " + args[i] + ": " + server.addFolder(args[i]));
        }
        System.out.println("Marketo REST API stand-in on http://127.0.0.1:" + server.getPort() + "/");
        server.server.join();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** Adds a folder and answers its id. */
    public int addFolder(String name) {
        int id = ids.incrementAndGet();
        folders.put(id, name);
        return id;
    }

    /** How long the tokens handed out from now on last, in seconds. */
    public void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** The content of the file of that id, or null. */
    public byte[] getContent(int fileId) {
        return contents.get(fileId);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        Matcher served = SERVED.matcher(path);
        if ("GET".equals(req.getMethod()) && served.matches()) {
            byte[] content = contents.get(Integer.parseInt(served.group(1)));
            if (content == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                resp.setContentType(files.get(Integer.parseInt(served.group(1))).getString("mimeType"));
                resp.getOutputStream().write(content);
            }
            return;
        }
        resp.setContentType("application/json");
        if ("GET".equals(req.getMethod()) && path.equals("/identity/oauth/token")) {
            String secret = clients.get(String.valueOf(req.getParameter("client_id")));
            if (!"client_credentials".equals(req.getParameter("grant_type")) || secret == null
                    || !secret.equals(req.getParameter("client_secret"))) {
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                resp.getWriter().write(new JSONObject().put("error", "unauthorized")
                        .put("error_description", "Bad client credentials").toString());
                return;
            }
            // A new token is issued on every call here. Marketo instead hands back the still-valid
            // current token with its remaining lifetime in expires_in, so clients that cache
            // tokens see different timing against this stub.
            String token = UUID.randomUUID() + ":ab";
            tokens.put(token, System.currentTimeMillis() + tokenLifetime * 1000);
            resp.getWriter().write(new JSONObject().put("access_token", token).put("token_type", "bearer")
                    .put("expires_in", tokenLifetime).put("scope", req.getParameter("client_id")).toString());
            return;
        }
        JSONObject answer = new JSONObject().put("requestId", UUID.randomUUID().toString().substring(0, 8))
                .put("warnings", new JSONArray());
        try {
            // Only the access_token query parameter is read, so a token sent only in an
            // Authorization: Bearer header is answered with error 601 here, whereas Marketo
            // accepts the token in that header too.
            Long expiry = tokens.get(String.valueOf(req.getParameter("access_token")));
            if (expiry == null) {
                throw new IllegalStateException("601 Access token invalid");
            }
            if (expiry < System.currentTimeMillis()) {
                throw new IllegalStateException("602 Access token expired");
            }
            answer.put("result", new JSONArray().put(call(req, path)));
            answer.put("success", true).put("errors", new JSONArray());
        } catch (IllegalStateException e) {
            String[] error = e.getMessage().split(" ", 2);
            answer.put("success", false).put("errors", new JSONArray().put(new JSONObject().put("code", error[0])
                    .put("message", error[1])));
        }
        resp.getWriter().write(answer.toString());
    }

    private JSONObject call(HttpServletRequest req, String path) throws IOException {
        Matcher content = CONTENT.matcher(path);
        Matcher file = FILE.matcher(path);
        if ("POST".equals(req.getMethod()) && path.equals("/rest/asset/v1/files.json")) {
            JSONObject folder = new JSONObject(field(req, "folder"));
            String folderName = folders.get(folder.optInt("id"));
            if (folderName == null || !"Folder".equals(folder.optString("type"))) {
                throw new IllegalStateException("702 No folder " + folder);
            }
            String name = field(req, "name");
            for (JSONObject existing : files.values()) {
                if (existing.getString("name").equals(name)
                        && existing.getJSONObject("folder").getInt("id") == folder.getInt("id")) {
                    throw new IllegalStateException("709 File " + name + " already exists in the folder");
                }
            }
            int id = ids.incrementAndGet();
            String now = Instant.now().toString();
            files.put(id, new JSONObject().put("id", id).put("name", name).put("createdAt", now)
                    .put("url", "http://127.0.0.1:" + getPort() + "/rs/" + id + "/" + name)
                    .put("folder", new JSONObject().put("id", folder.getInt("id")).put("type", "Folder")
                            .put("name", folderName)));
            return store(id, req);
        }
        if ("POST".equals(req.getMethod()) && content.matches()) {
            return store(existing(content.group(1)), req);
        }
        if ("GET".equals(req.getMethod()) && file.matches()) {
            return files.get(existing(file.group(1)));
        }
        throw new IllegalStateException("404 No such call: " + req.getMethod() + " " + path);
    }

    private int existing(String fileId) {
        int id = Integer.parseInt(fileId);
        if (!files.containsKey(id)) {
            throw new IllegalStateException("702 No file " + id);
        }
        return id;
    }

    /** Keeps the request's file part as the content of the file of that id. */
    private JSONObject store(int id, HttpServletRequest req) throws IOException {
        Part part;
        try {
            part = req.getPart("file");
        } catch (javax.servlet.ServletException e) {
            throw new IllegalStateException("610 Not a multipart request");
        }
        if (part == null) {
            throw new IllegalStateException("701 The file part is required");
        }
        try (InputStream in = part.getInputStream()) {
            contents.put(id, in.readAllBytes());
        }
        return files.get(id).put("size", contents.get(id).length).put("updatedAt", Instant.now().toString())
                .put("mimeType", part.getContentType() != null ? part.getContentType() : "application/octet-stream");
    }

    private static String field(HttpServletRequest req, String name) throws IOException {
        String value = req.getParameter(name);
        if (value == null) {
            throw new IllegalStateException("701 The " + name + " field is required");
        }
        return value;
    }
}
