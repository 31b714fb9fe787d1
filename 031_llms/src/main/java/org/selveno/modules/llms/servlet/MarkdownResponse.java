package org.selveno.modules.llms.servlet;

import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Selveno;
import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.DiscoveryLinks;
import org.selveno.services.content.JCRSessionFactory;

/**
 * The response conventions shared by the Markdown versions of pages: their content type,
 * ETag and discovery links.
 */
public final class MarkdownResponse {

    /**
     * Markdown is always served as UTF-8, matching the body bytes.
     */
    public static final String CONTENT_TYPE = "text/markdown;charset=UTF-8";

    private MarkdownResponse() {
        // not instantiable
    }

    /**
     * Sets the ETag, nosniff and the discovery Link header on a Markdown response, and sets
     * 304 when the request already holds this version. The Link header names llms.txt only
     * for sites that have one.
     *
     * @param request the request being answered
     * @param response the response to set headers on
     * @param markdown the Markdown served
     * @param route the URL of the page the Markdown stands for
     * @param siteKey the site of the page rendered
     * @return true when a 304 was set and the caller must not write a body
     */
    public static boolean notModified(HttpServletRequest request, HttpServletResponse response,
            String markdown, String route, String siteKey) {
        // The same ETag function as the llms files, so equal Markdown always revalidates.
        final String etag = LlmsServlet.etag(markdown.getBytes(StandardCharsets.UTF_8));
        response.setHeader("ETag", etag);
        response.setHeader("X-Content-Type-Options", "nosniff");
        // Set before the 304 check, so a 304 carries the Link header too.
        response.setHeader("Link", DiscoveryLinks.header(route, llmsHref(siteKey)));
        if (LlmsServlet.matches(request.getHeader("If-None-Match"), etag)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return true;
        }
        return false;
    }

    /**
     * Resolves a path on the host the request is addressed to.
     *
     * @param request the request
     * @param path a path beginning with {@code /}, or empty
     * @return the absolute URL, naming its port only when it is not the scheme's default
     */
    public static String onHost(HttpServletRequest request, String path) {
        final int port = request.getServerPort();
        final boolean standard = ("http".equals(request.getScheme()) && port == 80)
                || ("https".equals(request.getScheme()) && port == 443);
        return request.getScheme() + "://" + request.getServerName()
                + (standard ? "" : ":" + port) + path;
    }

    /**
     * The llms.txt URL of {@code siteKey}, or {@code null} when the site has no llms.txt.
     */
    private static String llmsHref(String siteKey) {
        try {
            final String llms = LlmsService.read(
                    JCRSessionFactory.getInstance().getCurrentUserSession("live"), siteKey,
                    "j:llms");
            // Relative to the context path: "/ctx/sites/acme/llms.txt". A blank llms.txt counts as
            // none.
            return llms != null && !llms.isBlank()
                    ? Selveno.getContextPath() + "/sites/" + siteKey + "/llms.txt" : null;
        } catch (RepositoryException e) {
            // A site that cannot be read gets no llms.txt link.
            return null;
        }
    }
}
