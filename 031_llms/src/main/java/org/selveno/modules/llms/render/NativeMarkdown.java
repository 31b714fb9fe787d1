package org.selveno.modules.llms.render;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Selveno;
import org.selveno.modules.llms.service.internal.HtmlToMarkdown;
import org.selveno.services.channels.ChannelService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.RenderException;
import org.selveno.services.render.RenderService;
import org.selveno.services.render.Resource;
import org.selveno.services.render.SiteInfo;
import org.selveno.services.render.URLGenerator;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.jsoup.nodes.Document;

/**
 * Renders a node in the live workspace as the Selveno guest would see it, and converts the result
 * to Markdown.
 */
public final class NativeMarkdown {

    /** The template type of the Markdown views. */
    public static final String TEMPLATE_TYPE = "md";
    /** A dummy origin used as the base when parsing the rendered HTML. */
    public static final String ORIGIN = "https://llms-origin.invalid";
    /** A placeholder written as the url of the front matter. */
    public static final String PAGE_URL = "https://llms-page.invalid";

    /** Flags a render as started by the module, so that the {@link MarkdownGate} lets it through. */
    static final String STARTED_BY_MODULE = "org.selveno.modules.llms.render.startedByModule";

    private static final String SERVLET_PATH = "/cms/render";
    private static final String LIVE = "live";

    private NativeMarkdown() {
    }

    /**
     * The output of the node at the path, rendered as guest in the live workspace with the given
     * template type. The current user and the request attributes are restored afterwards.
     */
    public static String render(String path, Locale language, String templateType,
                                HttpServletRequest request, HttpServletResponse response) throws RepositoryException {
        // Without the guest account there is no way to render what the public sees, so the render
        // stops here.
        JCRUserNode guestNode = SelvenoUserManagerService.getInstance().lookupUser("guest");
        if (guestNode == null) {
            throw new RepositoryException("guest user not found");
        }
        SelvenoUser guest = guestNode.getSelvenoUser();
        JCRSessionFactory sessions = JCRSessionFactory.getInstance();
        // The caller is restored in the finally block, even when the render fails.
        SelvenoUser asking = sessions.getCurrentUser();

        // The render leaves attributes of its own on the request; remember the original ones to restore them.
        Map<String, Object> before = new HashMap<>();
        // A copy of the names, so the request can be changed later without disturbing this
        // iteration.
        for (Iterator<String> attributes = Collections.list(request.getAttributeNames()).iterator(); attributes.hasNext(); ) {
            String attribute = attributes.next();
            before.put(attribute, request.getAttribute(attribute));
        }
        // Hides the caller's parameters and query string, so the output does not depend on the
        // address the caller used.
        HttpServletRequest rendered = new AsSelvenoRendersIt(request);

        try {
            sessions.setCurrentUser(guest);
            // Set on the original request; the wrapper passes attribute reads through to it. It is
            // removed afterwards because it is absent from the saved set.
            request.setAttribute(STARTED_BY_MODULE, Boolean.TRUE);
            // A live-workspace session as guest, so only what the guest can see in live is
            // rendered.
            return JCRTemplate.getInstance().doExecute(guest, LIVE, language, session -> {
                JCRNodeWrapper node = session.getNode(path);
                JCRSiteNode site = node.getResolveSite();
                RenderContext context = new RenderContext(rendered, response, guest);
                context.setSite(site);
                context.setSiteInfo(new SiteInfo(site));
                // The generic channel, so that no device detection applies.
                context.setChannel(ChannelService.getInstance().getChannel("generic"));
                context.setServletPath(SERVLET_PATH);
                context.setWorkspace(LIVE);
                context.setEditMode(false);
                // Rendered in the "page" configuration, as a request for the page itself would be.
                Resource resource = new Resource(node, templateType, null, "page");

                context.setMainResource(resource);
                // Built once the main resource is set, so the generated links are relative to this
                // node.
                context.setURLGenerator(new URLGenerator(context, resource));
                try {
                    return RenderService.getInstance().render(resource, context);
                } catch (RenderException e) {
                    // Wrapped because the callback may throw only RepositoryException.
                    throw new RepositoryException(e);
                }
            });
        } finally {
            sessions.setCurrentUser(asking);
            // Drop what the render added and put back what it changed.
            for (Iterator<String> attributes = Collections.list(request.getAttributeNames()).iterator(); attributes.hasNext(); ) {
                String attribute = attributes.next();
                if (!before.containsKey(attribute)) {
                    request.removeAttribute(attribute);
                }
            }
            // Values the render overwrote are put back as they were.
            for (Map.Entry<String, Object> attribute : before.entrySet()) {
                request.setAttribute(attribute.getKey(), attribute.getValue());
            }
        }
    }

    /** The title as a first-level heading, when there is one, followed by the page converted to Markdown. */
    public static String convert(Document page, String title, boolean keepImages) {
        // An empty title gives no heading; the converter still receives the title.
        String heading = title.isEmpty() ? "" : "# " + title + "\n\n";
        // Image addresses are passed through as parsed, already resolved against the dummy base.
        return heading + HtmlToMarkdown.convert(page, title, src -> src, keepImages) + "\n";
    }

    /** The request as the render sees it: Selveno's context path and no parameters nor query string. */
    static final class AsSelvenoRendersIt extends HttpServletRequestWrapper {

        AsSelvenoRendersIt(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getContextPath() {
            String context = Selveno.getContextPath();
            // A null context path becomes the empty string, as for an application deployed at the
            // root.
            return context == null ? "" : context;
        }

        @Override
        public String getQueryString() {
            return null;
        }

        @Override
        public String getParameter(String name) {
            return null;
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            return Map.of();
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.emptyEnumeration();
        }

        @Override
        public String[] getParameterValues(String name) {
            return null;
        }
    }
}
