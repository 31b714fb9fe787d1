package org.selveno.modules.llms.servlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Selveno;
import org.selveno.modules.llms.render.NativeMarkdown;
import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.PageMarkdown;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.seo.VanityUrl;
import org.selveno.services.seo.jcr.VanityUrlService;
import org.selveno.services.sites.SelvenoSitesService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Markdown version of a page, served at the page's URL with a {@code .md} suffix:
 * <code>/about.html</code> → <code>/about.html.md</code>. The page is rendered by
 * {@link NativeMarkdown} in the live workspace.
 */
@Component(
        service = {HttpServlet.class, Servlet.class},
        property = {"alias=/llmspage", "osgi.http.whiteboard.servlet.asyncSupported=true"})
public class LlmsPageServlet extends HttpServlet {

    // Never changed; only the servlet's own fields are serialized, and the service is transient.
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(LlmsPageServlet.class);

    private static final String SUFFIX = ".md";
    private static final String PATH_PARAMETER = "path=";
    private static final String NODE_PARAMETER = "node=";
    private static final String HTML_EXTENSION = ".html";
    private static final String VANITY_NODE = "/vanityUrlMapping/";

    private final transient LlmsService service;

    @Activate
    public LlmsPageServlet(@Reference LlmsService service) {
        this.service = service;
    }

    // A failure to write the body is logged at debug only; the status and headers may already be
    // committed.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            serve(request, response);
        } catch (IOException e) {
            LOGGER.debug("Could not write the Markdown version of a page", e);
        }
    }

    private void serve(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        // The page is found, in order, from a path= parameter on a .html.md URL, from a vanity
        // URL naming exactly one page, then from a node= parameter on a .md URL.
        String forwardedUri = (String) request.getAttribute("javax.servlet.forward.request_uri");
        // The requested URL without its `.md` suffix: the page the Markdown stands for.
        String companion = forwardedUri == null ? null
                : forwardedUri.substring(0, Math.max(0, forwardedUri.length() - SUFFIX.length()));

        // A path= target must end in .html, so only a .html.md request takes this branch; node= is
        // tried after vanity URLs.
        String path =
                pagePath(forwardedUri, Selveno.getContextPath(), request.getQueryString());
        if (path == null) {
            path = vanityPagePath(request);
            if (path == null) {
                path = nodePath(forwardedUri, Selveno.getContextPath(), request.getQueryString());
                // A node= request names /x.md, so the page it stands for is /x.html, and the
                // Markdown's page links use that URL.
                companion = companion + HTML_EXTENSION;
            }
        }

        // With no path, or when page Markdown is switched off in the service, nothing is rendered
        // and the request ends in 404.
        Target target = path == null || !service.servesPageMarkdown() ? null : Target.of(path);
        String markdown = null;
        if (target != null) {
            try {
                markdown = NativeMarkdown.render(target.nodePath(), target.locale(), "md", request,
                        response);
            } catch (RepositoryException | RuntimeException e) {
                // A render failure is answered like a missing page, with a 404 and a debug log.
                LOGGER.debug("No Markdown version for {}", path, e);
            }
        }

        // Blank Markdown counts as none, so an empty rendering is a 404 rather than an empty 200.
        if (markdown == null || markdown.isBlank()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The placeholder hosts in the rendered Markdown become the host of the request.
        markdown = markdown.strip()
                .replace("https://llms-page.invalid", MarkdownResponse.onHost(request, companion))
                .replace("https://llms-origin.invalid", MarkdownResponse.onHost(request, ""))
                + "\n";
        // Set before the conditional check, so a 304 carries it as well as a 200.
        response.setHeader("Cache-Control", "public, no-cache");
        if (MarkdownResponse.notModified(request, response, markdown,
                MarkdownResponse.onHost(request, companion), target.siteKey())) {
            return;
        }

        // The length is in UTF-8 bytes, not characters: "é" counts 2.
        final byte[] body = markdown.getBytes(StandardCharsets.UTF_8);
        response.setContentType(MarkdownResponse.CONTENT_TYPE);
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    /**
     * A page, resolved to the node it renders.
     *
     * @param nodePath the node rendered
     * @param locale the language of the rendering, from the URL or the site's default
     * @param siteKey the site the page belongs to
     */
    record Target(String nodePath, Locale locale, String siteKey) {

        /**
         * The render form of a page path: an optional render prefix and language, then the
         * JCR path of the page under its site.
         */
        private static final Pattern RENDER_PATH = Pattern.compile(
                "^(?:/cms(?:/render/live)?)?(?:/([a-z]{2,3}(?:_[A-Z]{2})?))?"
                        + "(/sites/([A-Za-z0-9_-]{1,64})/[^?#]*)\\.html$");

        /**
         * Resolves the page rendered at the given path, or {@code null} when the path is not
         * the render of one.
         *
         * @param renderPath a render path
         * @return the target, or {@code null}
         */
        static Target of(String renderPath) {
            // The site key check and the full match must both pass; either failing means the path
            // is not a page render.
            final Matcher matcher = RENDER_PATH.matcher(renderPath);
            if (PageMarkdown.siteKeyOf(renderPath) == null || !matcher.matches()) {
                return null;
            }
            try {
                // A literal "+" is escaped first so that decoding keeps it instead of turning it
                // into a space. "/sites/acme/a+b%20c" decodes to "/sites/acme/a+b c".
                final String nodePath =
                        URLDecoder.decode(matcher.group(2).replace("+", "%2B"), StandardCharsets.UTF_8);
                // Group 2 excludes ".html": "/cms/render/live/en/sites/acme/home/about.html" gives
                // node "/sites/acme/home/about", language "en", site "acme".
                String language = matcher.group(1);
                // Without a language in the path, the site's default language is used.
                if (language == null) {
                    language = SelvenoSitesService.getInstance()
                            .getSiteByKey(matcher.group(3)).getDefaultLanguage();
                }
                // A site without a default language cannot be rendered. "en_US" becomes the tag
                // "en-US".
                return language == null ? null
                        : new Target(nodePath, Locale.forLanguageTag(language.replace('_', '-')),
                        matcher.group(3));
            } catch (Exception e) {
                // Any failure, in decoding or in the site lookup, makes the path unresolvable
                // rather than an error.
                return null;
            }
        }
    }

    /**
     * Extracts the page targeted by a {@code .html.md} URL with a {@code path=} parameter, or
     * {@code null} when the URL is not one.
     *
     * @param forwardedUri the {@code javax.servlet.forward.request_uri}
     * @param contextPath the webapp context path, as returned by {@link Selveno#getContextPath()}
     * @param queryString the request's query string
     * @return the targeted page path, or {@code null}
     */
    static String pagePath(String forwardedUri, String contextPath, String queryString) {
        // path= must be the first query parameter; a .md URL without .html is left to nodePath.
        if (forwardedUri == null
                || !forwardedUri.endsWith(HTML_EXTENSION + SUFFIX)
                || queryString == null || !queryString.startsWith(PATH_PARAMETER)) {
            return null;
        }
        // Only the first parameter's value is taken, up to the first '&':
        // "path=/sites/a/x.html&v=2" gives "/sites/a/x.html". It is not decoded here.
        final int end = queryString.indexOf('&');
        final String target = queryString.substring(PATH_PARAMETER.length(),
                end < 0 ? queryString.length() : end);
        // A target on another page than the requested URL is refused.
        final String page = PageMarkdown.withoutContext(
                forwardedUri.substring(0, forwardedUri.length() - SUFFIX.length()), contextPath);
        // The target must also lie under a site.
        return PageMarkdown.siteKeyOf(target) != null && PageMarkdown.isSamePage(page, target)
                ? target : null;
    }

    /**
     * Extracts the page targeted by a {@code .md} URL (not {@code .html.md}) with a
     * {@code node=} parameter, or {@code null} when the URL is not one.
     *
     * @param forwardedUri the {@code javax.servlet.forward.request_uri}
     * @param contextPath the webapp context path
     * @param queryString the request's query string
     * @return the targeted page path, with the {@code .html} extension, or {@code null}
     */
    static String nodePath(String forwardedUri, String contextPath, String queryString) {
        // A .html.md URL is excluded so that this form never overlaps with path=.
        if (forwardedUri == null
                || !forwardedUri.endsWith(SUFFIX) || forwardedUri.endsWith(HTML_EXTENSION + SUFFIX)
                || queryString == null || !queryString.startsWith(NODE_PARAMETER)) {
            return null;
        }
        final int end = queryString.indexOf('&');
        // Both sides get ".html" so they compare in page form: "node=/sites/a/x" gives
        // "/sites/a/x.html".
        final String target = queryString.substring(NODE_PARAMETER.length(),
                end < 0 ? queryString.length() : end) + HTML_EXTENSION;
        final String page = PageMarkdown.withoutContext(
                forwardedUri.substring(0, forwardedUri.length() - SUFFIX.length()), contextPath)
                + HTML_EXTENSION;
        // A target on another page than the requested URL is refused, as for path=.
        return PageMarkdown.siteKeyOf(target) != null && PageMarkdown.isSamePage(page, target)
                ? target : null;
    }

    /**
     * The page behind a vanity URL requested with a {@code node=} parameter, or {@code null}
     * when the request is not one or the vanity URL does not name exactly one page.
     *
     * @param request the request
     * @return the resolved page path, or {@code null}
     */
    private static String vanityPagePath(HttpServletRequest request) {
        // Only a vanity URL that also carries a node= parameter is resolved.
        final String queryString = request.getQueryString();
        final String forwardedUri =
                (String) request.getAttribute("javax.servlet.forward.request_uri");
        final String vanity = PageMarkdown.vanityOf(forwardedUri, Selveno.getContextPath());
        if (vanity == null || queryString == null || !queryString.startsWith(NODE_PARAMETER)) {
            return null;
        }
        try {
            // The vanity URL is first looked up in the site of the requested host, then in all
            // sites.
            final String serverName = request.getServerName();
            final String requestedSite = serverName == null ? null
                    : SelvenoSitesService.getInstance()
                            .getSitenameByServerName(serverName.toLowerCase(Locale.ROOT));
            final VanityUrlService vanityUrlService = (VanityUrlService)
                    SpringContextSingleton.getBean("org.selveno.services.seo.jcr.VanityUrlService");
            // A host mapped to no site skips the per-site lookup and searches all sites.
            Set<String> targets = requestedSite == null ? Set.of()
                    : pagePaths(vanityUrlService.findExistingVanityUrls(vanity, requestedSite,
                    "live"));
            if (targets.isEmpty()) {
                // All sites are searched only when the requested site yields no page.
                targets = pagePaths(vanityUrlService.findExistingVanityUrls(vanity, null, "live"));
            }
            // No page, or several distinct pages, give null, so an ambiguous vanity URL never
            // picks one.
            return targets.size() == 1 ? targets.iterator().next() : null;
        } catch (Exception e) {
            LOGGER.debug("No Markdown version for the vanity URL {}", vanity, e);
            // Any lookup failure counts as no vanity page, and the node= form is tried next.
            return null;
        }
    }

    /**
     * The live pages behind a set of vanity URLs. Only active, non-file mappings with a
     * language count.
     *
     * @param vanityUrls some vanity URLs
     * @return their page paths
     */
    private static Set<String> pagePaths(List<VanityUrl> vanityUrls) {
        // Insertion-ordered set: several mappings to the same page URL count as one candidate.
        final Set<String> paths = new LinkedHashSet<>();
        final String contextPath = Selveno.getContextPath();
        for (VanityUrl vanityUrl : vanityUrls) {
            // The mapping node sits under its page: "/sites/a/home/vanityUrlMapping/m1" belongs to
            // page "/sites/a/home".
            final int mapping = vanityUrl.getPath() == null ? -1
                    : vanityUrl.getPath().indexOf(VANITY_NODE);
            if (mapping < 0 || !vanityUrl.isActive() || vanityUrl.isFile()
                    || vanityUrl.getLanguage() == null) {
                continue;
            }
            try {
                // The session uses the mapping's language, so the page URL is built in that
                // language.
                final JCRNodeWrapper page = JCRSessionFactory.getInstance()
                        .getCurrentUserSession("live", Locale.forLanguageTag(
                                vanityUrl.getLanguage().replace('_', '-')))
                        .getNode(vanityUrl.getPath().substring(0, mapping));
                final String path = PageMarkdown.withoutContext(page.getUrl(), contextPath);
                // Only URLs under a site are kept, the same rule the other forms apply.
                if (PageMarkdown.siteKeyOf(path) != null) {
                    paths.add(path);
                }
            } catch (RepositoryException e) {
                // unreadable mapping: not a candidate
            }
        }
        return paths;
    }
}
