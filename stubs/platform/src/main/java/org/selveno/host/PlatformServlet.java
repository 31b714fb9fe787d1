/*
 * Stand-in of the platform: the HTTP front. GET /cms/render/{workspace}/{lang}{path}.html renders a node through
 * the render filters around a plain page renderer ({path}.md asks for its Markdown view, the md template type);
 * POST /cms/render/{workspace}/{lang}{path}.{action}.do runs an
 * Action (signed-in users only; a multipart request's files are handed to it as FileUpload); GET
 * /files/{workspace}{path} serves a file node's content, PUT stores the body as that file (signed-in users only, the
 * parent must exist); POST /modules/graphql answers GraphQL, /modules{alias} the module servlets. Users sign in with
 * HTTP Basic; the signed-in user is kept in the HTTP session, so later requests of that session need no credentials.
 * A sign-in (credentials of another user than the session's) publishes the platform's login event; a file served
 * publishes its download event.
 * Requests without credentials or session run as guest.
 */
package org.selveno.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.Value;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringEscapeUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.osgi.FrameworkService;
import org.selveno.params.valves.AuthValveContext;
import org.selveno.params.valves.BaseLoginEvent;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.files.FileServlet;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.RenderException;
import org.selveno.services.render.RenderService;
import org.selveno.services.render.TemplateNotFoundException;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.tools.files.FileUpload;

class PlatformServlet extends HttpServlet {

    /** The session attribute holding the signed-in user. */
    static final String USER = "org.selveno.usermanager.user";

    private final Map<String, Action> actions;
    private final GraphQLEndpoint graphql;
    private final ModuleServlets moduleServlets;

    PlatformServlet(Map<String, Action> actions, GraphQLEndpoint graphql, ModuleServlets moduleServlets) {
        this.actions = actions;
        this.graphql = graphql;
        this.moduleServlets = moduleServlets;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        SelvenoUser user = authenticate(req, resp);
        if (user == null) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        JCRSessionFactory factory = JCRSessionFactory.getInstance();
        factory.setCurrentUser(user);
        try {
            if (req.getServletPath().equals("/files") && "PUT".equals(req.getMethod())) {
                upload(req, resp, user);
            } else if (req.getServletPath().equals("/files")) {
                file(req, resp);
            } else if (req.getServletPath().equals("/modules") && "/graphql".equals(req.getPathInfo())
                    && "POST".equals(req.getMethod())) {
                graphql.serve(req, resp);
            } else if (req.getServletPath().equals("/modules") && moduleServlets.serve(req, resp)) {
                return;
            } else if (req.getServletPath().equals("/cms/render")) {
                render(req, resp, user);
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (PathNotFoundException | TemplateNotFoundException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        } catch (Exception e) {
            log("Request failed: " + req.getRequestURI(), e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        } finally {
            factory.closeAllSessions();
        }
    }

    static SelvenoUser authenticate(HttpServletRequest req, HttpServletResponse resp) {
        String header = req.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            HttpSession session = req.getSession(false);
            SelvenoUser user = session != null ? (SelvenoUser) session.getAttribute(USER) : null;
            return user != null ? user : new SelvenoUser(SelvenoUserManagerService.GUEST_USERNAME);
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8)
                .split(":", 2);
        SelvenoUser user = SelvenoUserManagerService.getInstance().authenticate(credentials[0],
                credentials.length > 1 ? credentials[1] : "");
        if (user != null) {
            HttpSession session = req.getSession(true);
            SelvenoUser before = (SelvenoUser) session.getAttribute(USER);
            session.setAttribute(USER, user);
            if (before == null || !before.getUsername().equals(user.getUsername())) {
                // A sign-in: the platform's login event, to the modules' Spring listeners and on EventAdmin
                AuthValveContext context = new AuthValveContext(req, resp);
                SpringContextSingleton.publishEvent(new BaseLoginEvent(user, user, context));
                FrameworkService.sendEvent("org/selveno/usersgroups/login/LOGIN", Map.of("user", user,
                        "authContext", context), false);
            }
        }
        return user;
    }

    private void render(HttpServletRequest req, HttpServletResponse resp, SelvenoUser user) throws Exception {
        URLResolver url;
        try {
            url = new URLResolver(req.getPathInfo());
        } catch (IllegalArgumentException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }
        JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession(url.getWorkspace(),
                url.getLocale());
        JCRNodeWrapper node = session.getNode(!session.nodeExists(url.getPath())
                && session.nodeExists(url.getPathWithDots()) ? url.getPathWithDots() : url.getPath());
        RenderContext renderContext = new RenderContext(req, resp, user);
        renderContext.setWorkspace(url.getWorkspace());
        renderContext.setServletPath(req.getServletPath());
        renderContext.setSite(node.getResolveSite());
        boolean action = "do".equals(url.getExtension()) && "POST".equals(req.getMethod());
        boolean view = ("html".equals(url.getExtension()) || "md".equals(url.getExtension()))
                && "GET".equals(req.getMethod());
        Resource resource = new Resource(node, view ? url.getExtension() : "html",
                action || url.getView() == null ? "default" : url.getView(), "page");
        renderContext.setMainResource(resource);
        if (action) {
            Action handler = actions.get(url.getView());
            if (handler == null || handler.getRequiredWorkspace() != null
                    && !handler.getRequiredWorkspace().equals(url.getWorkspace())) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + url.getView());
            } else if (handler.isRequireAuthenticatedUser() && SelvenoUserManagerService.isGuest(user)) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                Map<String, List<String>> parameters = new LinkedHashMap<>();
                // array lists, as the platform hands them (actions cast them so)
                req.getParameterMap().forEach((name, values) -> parameters.put(name, new ArrayList<>(Arrays.asList(values))));
                if (ServletFileUpload.isMultipartContent(req)) {
                    FileUpload upload = new FileUpload(req);
                    req.setAttribute("fileUpload", upload);
                    parameters.putAll(upload.getParameterMap());
                }
                ActionResult result = handler.doExecute(req, renderContext, resource, session, parameters, url);
                if (result == null) {
                    return;
                }
                if (result.getUrl() != null) {
                    // a node path goes to the node's page in the request's workspace and language
                    resp.sendRedirect(result.isAbsoluteUrl() ? result.getUrl() : req.getContextPath()
                            + req.getServletPath() + "/" + url.getWorkspace() + "/" + url.getLocale() + result.getUrl()
                            + ".html");
                    return;
                }
                resp.setStatus(result.getResultCode());
                if (result.getJson() != null) {
                    resp.setContentType("application/json;charset=UTF-8");
                    resp.getWriter().write(result.getJson().toString());
                }
            }
        } else if (view) {
            String out;
            try {
                out = RenderService.getInstance().render(resource, renderContext);
            } catch (RenderException e) {
                // A filter that finds no node (as the platform's do for what a user may not see) answers 404.
                throw e.getCause() instanceof PathNotFoundException ? (PathNotFoundException) e.getCause() : e;
            }
            if (renderContext.getRedirect() != null) {
                resp.sendRedirect(renderContext.getRedirect());
            } else {
                resp.setContentType(("md".equals(url.getExtension()) ? "text/markdown" : "text/html") + ";charset=UTF-8");
                resp.getWriter().write(out);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * The plain renderer: the node's name, its properties, the request attributes that the filters set (which the
     * platform's templates would show) and links to its children.
     */
    static String renderPage(RenderContext renderContext, Resource resource, Set<String> attributesBefore)
            throws Exception {
        JCRNodeWrapper node = resource.getNode();
        StringBuilder out = new StringBuilder("<html>\n<head>\n<title>").append(escape(node.getName()))
                .append("</title>\n</head>\n<body>\n<h1>").append(escape(node.getName())).append("</h1>\n<dl>\n");
        for (PropertyIterator properties = node.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            List<String> values = new ArrayList<>();
            for (Value value : property.isMultiple() ? property.getValues() : new Value[] {property.getValue()}) {
                values.add(value.getType() == PropertyType.BINARY ? "(binary)" : value.getString());
            }
            out.append("<dt>").append(escape(property.getName())).append("</dt><dd>")
                    .append(escape(String.join(", ", values))).append("</dd>\n");
        }
        out.append("</dl>\n<dl class=\"attributes\">\n");
        for (String name : Collections.list(renderContext.getRequest().getAttributeNames())) {
            if (!attributesBefore.contains(name)) {
                out.append("<dt>").append(escape(name)).append("</dt><dd>")
                        .append(escape(String.valueOf(renderContext.getRequest().getAttribute(name))))
                        .append("</dd>\n");
            }
        }
        out.append("</dl>\n<ul>\n");
        for (JCRNodeWrapper child : node.getNodes()) {
            out.append("<li><a href=\"").append(escape(child.getUrl())).append("\">").append(escape(child.getName()))
                    .append("</a></li>\n");
        }
        return out.append("</ul>\n</body>\n</html>\n").toString();
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    private static void upload(HttpServletRequest req, HttpServletResponse resp, SelvenoUser user) throws Exception {
        if (SelvenoUserManagerService.isGuest(user)) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String[] parts = req.getPathInfo().split("/", 3);
        JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession(parts[1], null);
        int slash = parts[2].lastIndexOf('/');
        Node parent = session.getNode("/" + parts[2].substring(0, Math.max(slash, 0)));
        String name = parts[2].substring(slash + 1);
        Node file = parent.hasNode(name) ? parent.getNode(name) : parent.addNode(name, "jnt:file");
        Node content = file.hasNode("jcr:content") ? file.getNode("jcr:content")
                : file.addNode("jcr:content", "nt:resource");
        content.setProperty("jcr:mimeType", req.getContentType() != null ? req.getContentType()
                : "application/octet-stream");
        content.setProperty("jcr:data", session.getValueFactory().createBinary(req.getInputStream()));
        content.setProperty("jcr:lastModified", Calendar.getInstance());
        session.save();
        resp.setStatus(HttpServletResponse.SC_CREATED);
    }

    private static void file(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String[] parts = req.getPathInfo().split("/", 3);
        JCRNodeWrapper file = JCRSessionFactory.getInstance().getCurrentUserSession(parts[1], null)
                .getNode("/" + parts[2]);
        Node content = file.getNode("jcr:content");
        List<String> types = new ArrayList<>(List.of(file.getPrimaryNodeTypeName()));
        Arrays.stream(file.getMixinNodeTypes()).forEach(type -> types.add(type.getName()));
        SpringContextSingleton.publishEvent(new FileServlet.FileDownloadEvent(file, req, file.getIdentifier(),
                file.getPath(), types, parts[1]));
        if (content.hasProperty("jcr:mimeType")) {
            resp.setContentType(content.getProperty("jcr:mimeType").getString());
        }
        try (InputStream in = content.getProperty("jcr:data").getBinary().getStream()) {
            in.transferTo(resp.getOutputStream());
        }
    }
}
