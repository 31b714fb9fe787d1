/*
 * Servlet filter in front of the /files servlet that answers 404 for a file whose repository node
 * StoreVisibility reports as not visible to the caller, and passes every other request through.
 * doFilter asks isHiddenDraft, which gets the decoded file path, takes its first segment as the
 * workspace, reads the node in the current user's session for that workspace and asks
 * StoreVisibility. Any step that cannot resolve a path, a workspace or a node counts the file as
 * not hidden.
 */
package org.selveno.modules.forge.filters;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import javax.jcr.RepositoryException;
import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.filters.AbstractServletFilter;
import org.selveno.modules.forge.visibility.StoreVisibility;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

@Component(service = AbstractServletFilter.class, immediate = true)
public class PublishedFileFilter extends AbstractServletFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PublishedFileFilter.class);

    private static final String FILES_SERVLET = "/files";

    private static final float ORDER = 10.0f;

    @Activate
    public void activate() {
        setFilterName("SelvenoStorePublishedFileFilter");
        setUrlPatterns(new String[]{FILES_SERVLET + "/*"});
        // FORWARD is included so files reached through an internal forward are checked too, which
        // is why filePath can also rebuild the path from the request URI.
        setDispatcherTypes(new HashSet<String>(Arrays.asList(DispatcherType.REQUEST.name(),
                DispatcherType.FORWARD.name())));
        setOrder(ORDER);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Returning without calling the chain keeps the file from being served; non-HTTP requests
        // skip the check entirely.
        if (request instanceof HttpServletRequest && isHiddenDraft((HttpServletRequest) request)) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

    private static boolean isHiddenDraft(HttpServletRequest request) {
        String filePath = filePath(request);
        // For "/live/sites/a/f.jar" the second slash is at index 5, giving workspace segment
        // "live" and node path "/sites/a/f.jar"; -1 (no second slash) or 1 (an empty segment, as
        // in "//x") means no workspace can be read.
        int pathStart = filePath == null ? -1 : filePath.indexOf('/', 1);
        if (pathStart <= 1) {
            return false;
        }
        String workspace = workspace(filePath.substring(1, pathStart));
        if (workspace == null) {
            return false;
        }
        String nodePath = JCRContentUtils.escapeNodePath(filePath.substring(pathStart));
        JCRNodeWrapper node;
        try {
            // A RepositoryException, such as a missing node, lets the request pass so the servlet
            // produces its own response.
            node = JCRSessionFactory.getInstance().getCurrentUserSession(workspace).getNode(nodePath);
        } catch (RepositoryException e) {
            return false;
        }
        boolean hidden = !StoreVisibility.isVisibleToCaller(node);
        if (hidden) {
            LOGGER.debug("Refused the file {} of a draft store element", nodePath);
        }
        return hidden;
    }

    private static String filePath(HttpServletRequest request) {
        // Under the /files servlet mapping the container supplies the path info already decoded.
        if (FILES_SERVLET.equals(request.getServletPath())) {
            return request.getPathInfo();
        }
        // Otherwise the path is cut from the raw URI, which is still percent-encoded: context
        // "/ctx" and URI "/ctx/files/live/a%20b.txt" give "/live/a b.txt" after decoding, and a
        // malformed encoding gives null.
        String uri = StringUtils.substringAfter(StringUtils.defaultString(request.getRequestURI()),
                StringUtils.defaultString(request.getContextPath()));
        if (!uri.startsWith(FILES_SERVLET + "/")) {
            return null;
        }
        try {
            return UriUtils.decode(uri.substring(FILES_SERVLET.length()), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String workspace(String segment) {
        // an unresolved workspace placeholder is served from the edit workspace
        if ("{workspace}".equals(segment)) {
            return "default";
        }
        if ("live".equals(segment) || "default".equals(segment)) {
            return segment;
        }
        return null;
    }

}
