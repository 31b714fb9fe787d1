/*
 * Turns a page node into the public URL to advertise for it. The constructor checks the base and
 * builds one proxy request and one proxy response that describe that base. urlOf first asks
 * defaultVanity for a default active vanity mapping and, only when there is none, passes the page
 * URL through the outbound rewriter together with those proxies. The rewriter is looked up on
 * first use and then kept, and the proxy request's attribute map lives as long as the instance, so
 * attributes set during one urlOf call are still there for later calls.
 */
package org.selveno.modules.llms.service.internal;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Selveno;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.seo.urlrewrite.UrlRewriteService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds public page URLs: the default active vanity URL when one exists, else the page URL passed through the
 * outbound URL rewriting (using a proxied request for the base), prefixed with the base unless already absolute.
 */
public final class PublicUrls {

    /**
     * Read only from children of the page's vanityUrlMapping node.
     */
    private static final String URL_PROPERTY = "j:url"; // the vanity path on vanityUrl nodes

    /** Scheme plus host plus optional port, the only base accepted. */
    public static final Pattern BASE_URL = Pattern.compile(
            "^https?://[A-Za-z0-9.-]+(:\\d{1,5})?$");

    private static final Logger LOGGER = LoggerFactory.getLogger(PublicUrls.class);

    private final String base;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Null until the first urlOf call that gets past the vanity lookup; it is then fetched from
     * the Spring context and reused.
     */
    private UrlRewriteService rewriter;

    public PublicUrls(String base) {
        if (base == null || !BASE_URL.matcher(base).matches()) {
            throw new IllegalArgumentException("Invalid base URL");
        }
        this.base = base;
        URI uri = URI.create(base);
        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
        // The context path is read once here, so the proxy request keeps whatever value it had
        // when the instance was built.
        this.request = request(uri.getScheme(), uri.getHost(), port, Selveno.getContextPath());
        this.response = response();
    }

    public String urlOf(JCRNodeWrapper page) throws RepositoryException {
        String vanity = defaultVanity(page);
        if (vanity != null) {
            // The vanity path already begins with the context path, so the base is simply
            // prepended.
            return base + vanity;
        }
        String path = page.getUrl();
        try {
            if (rewriter == null) {
                rewriter = (UrlRewriteService) SpringContextSingleton.getBean("UrlRewriteService");
            }
            // If the rewrite throws, returns null or returns an empty string, the page's own URL
            // is used unchanged.
            String rewritten = rewriter.rewriteOutbound(path, request, response);
            if (rewritten != null && !rewritten.isEmpty()) {
                path = rewritten;
            }
        } catch (Exception e) {
            LOGGER.debug("Outbound rewrite failed for {}", path, e);
        }
        // A rewrite rule may return an absolute URL; that is kept as it is rather than being
        // prefixed again.
        return path.startsWith("http://") || path.startsWith("https://") ? path : base + path;
    }

    private static String defaultVanity(JCRNodeWrapper page) throws RepositoryException {
        if (!page.hasNode("vanityUrlMapping")) {
            return null;
        }
        // With no session locale, mappings of every language are accepted.
        String language = page.getSession().getLocale() == null ? null : page.getSession().getLocale().toString();
        JCRNodeIteratorWrapper nodes = page.getNode("vanityUrlMapping").getNodes();
        while (nodes.hasNext()) {
            Node v = nodes.nextNode();
            if (!v.isNodeType("jnt:vanityUrl")
                    || !flag(v, "j:default", false) || !flag(v, "j:active", true)) {
                continue;
            }
            // A mapping without jcr:language matches any locale.
            if (language != null && v.hasProperty("jcr:language")
                    && !language.equals(v.getProperty("jcr:language").getString())) {
                continue;
            }
            // Only site-relative mappings are used.
            if (v.hasProperty(URL_PROPERTY) && v.getProperty(URL_PROPERTY).getString().startsWith("/")) {
                // Returns the first mapping, in child order, that passes every check and has a
                // path starting with "/". Mappings whose path does not start with "/" are skipped
                // and the search goes on.
                return Selveno.getContextPath() + v.getProperty(URL_PROPERTY).getString();
            }
        }
        return null;
    }

    /**
     * Returns the given default when the property is absent.
     */
    private static boolean flag(Node node, String name, boolean missing) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getBoolean() : missing;
    }

    /** A minimal request carrying what the rewriting rules read (scheme, server, port, context path). */
    private static HttpServletRequest request(String scheme, String host, int port, String contextPath) {
        Map<String, Object> attributes = new HashMap<>();
        String ctx = contextPath == null ? "" : contextPath;
        return (HttpServletRequest) Proxy.newProxyInstance(PublicUrls.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getScheme": return scheme;
                case "getServerName": return host;
                case "getServerPort": return port;
                case "getLocalPort": return port;
                case "getContextPath": return ctx;
                case "isSecure": return "https".equals(scheme);
                case "getMethod": return "GET";
                case "getCharacterEncoding": return "UTF-8";
                case "getRequestURI": return ctx + "/";
                case "getRequestURL": return new StringBuffer(scheme + "://" + host + ":" + port + ctx + "/");
                case "getAttribute": return attributes.get(String.valueOf(args[0]));
                case "setAttribute": attributes.put(String.valueOf(args[0]), args[1]); return null;
                case "removeAttribute": attributes.remove(String.valueOf(args[0])); return null;
                case "getAttributeNames": return Collections.enumeration(new HashSet<>(attributes.keySet()));
                case "getHeaderNames":
                case "getHeaders":
                case "getParameterNames": return Collections.emptyEnumeration();
                case "getParameterMap": return Collections.emptyMap();
                case "toString": return "PublicUrls.request(" + scheme + "://" + host + ":" + port + ctx + ")";
                // Every other method gets an empty answer, so for example getHeader and
                // getParameter return null.
                default: return defaultFor(method.getReturnType());
            }
        });
    }

    private static HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(PublicUrls.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "encodeURL":
                case "encodeRedirectURL":
                case "encodeUrl":
                // URLs come back unchanged, so nothing such as a session id is ever added to them.
                case "encodeRedirectUrl": return args[0];
                case "getCharacterEncoding": return "UTF-8";
                case "toString": return "PublicUrls.response()";
                default: return defaultFor(method.getReturnType());
            }
        });
    }

    /**
     * Reference types and void get null, boolean gets false, long gets 0L, and int-returning
     * methods get 0.
     */
    private static Object defaultFor(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        return type == long.class ? 0L : 0;
    }
}
