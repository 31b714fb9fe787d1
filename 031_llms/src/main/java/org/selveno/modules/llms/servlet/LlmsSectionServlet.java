package org.selveno.modules.llms.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Selveno;
import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.PageMarkdown;
import org.selveno.modules.llms.service.internal.SectionFile;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The llms files of a section: the {@code j:llms} or {@code j:llmsFull} text stored on a live
 * page, served as plain text with the same caching headers as the site's own files.
 */
@Component(
        service = {HttpServlet.class, Servlet.class},
        property = {"alias=/llmssection", "osgi.http.whiteboard.servlet.asyncSupported=true"})
public class LlmsSectionServlet extends HttpServlet {

    // Never changed; the servlet holds no instance state.
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(LlmsSectionServlet.class);

    private static final String PATH_PARAMETER = "path=";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        // A write failure is logged at debug only.
        try {
            serve(request, response);
        } catch (IOException e) {
            LOGGER.debug("Could not write the file of a section", e);
        }
    }

    private void serve(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // A null file, a missing node, a node that is not a page, or a blank property all end in
        // the same 404.
        final SectionFile file = fileOf(
                (String) request.getAttribute("javax.servlet.forward.request_uri"),
                Selveno.getContextPath(), request.getQueryString());
        String content = null;
        if (file != null) {
            try {
                final JCRSessionWrapper session = JCRSessionFactory.getInstance()
                        .getCurrentUserSession("live");
                // Checked first so that a missing section is a plain 404, not a logged exception.
                if (session.nodeExists(file.nodePath())) {
                    final JCRNodeWrapper section = session.getNode(file.nodePath());
                    if (section.isNodeType("jnt:page")) {
                        content = LlmsService.readAt(section,
                                file.full() ? "j:llmsFull" : "j:llms");
                    }
                }
            } catch (Exception e) {
                // Read failures are answered as a missing file.
                LOGGER.debug("Could not read the files of {}", file.nodePath(), e);
            }
        }
        if (content == null || content.isBlank()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Same ETag and caching headers as the site's llms files.
        final byte[] body = content.getBytes(StandardCharsets.UTF_8);
        // Headers are set before the conditional check, so a 304 carries the ETag and
        // Cache-Control too.
        final String etag = LlmsServlet.etag(body);
        LlmsServlet.headers(response, etag);
        if (LlmsServlet.matches(request.getHeader("If-None-Match"), etag)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        response.setContentType("text/plain;charset=UTF-8");
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    /**
     * Extracts the section file named by the {@code path=} parameter, provided it is on the
     * same page as the requested URL.
     *
     * @param forwardedUri the {@code javax.servlet.forward.request_uri}
     * @param contextPath the webapp context path ({@link Selveno#getContextPath()})
     * @param queryString the request's query string
     * @return the section file, or null
     */
    static SectionFile fileOf(String forwardedUri, String contextPath, String queryString) {
        // path= must be the first query parameter.
        if (forwardedUri == null || queryString == null
                || !queryString.startsWith(PATH_PARAMETER)) {
            return null;
        }
        // Only the value up to the first '&' is used; it is not URL-decoded.
        final int end = queryString.indexOf('&');
        final String target = queryString.substring(PATH_PARAMETER.length(),
                end < 0 ? queryString.length() : end);
        // The whole forwarded URI is compared, with no suffix removed, unlike the Markdown
        // servlets.
        final String page = PageMarkdown.withoutContext(forwardedUri, contextPath);
        return PageMarkdown.isSamePage(page, target) ? SectionFile.of(target) : null;
    }
}
