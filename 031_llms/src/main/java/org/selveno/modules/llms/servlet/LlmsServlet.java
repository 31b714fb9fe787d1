package org.selveno.modules.llms.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Selveno;
import org.selveno.exceptions.SelvenoException;
import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.PageMarkdown;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a site's llms.txt and llms-full.txt, at {@code /sites/<key>/llms.txt} and
 * {@code /sites/<key>/llms-full.txt}, or at the root for the site of the requested host.
 * The files are read from the site node in the live workspace.
 */
@Component(
        service = {HttpServlet.class, Servlet.class},
        property = {"alias=/llms", "osgi.http.whiteboard.servlet.asyncSupported=true"})
public class LlmsServlet extends HttpServlet {

    // Never changed; the memo and service are transient.
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(LlmsServlet.class);

    /** The site keys accepted in a request. */
    private static final Pattern SITE_KEY = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
    /** Guests get a publicly cacheable answer, logged-in users a private one. */
    private static final String PUBLIC_CACHE = "public, no-cache";
    // no-cache lets a cache store the file but revalidate it on every use.
    private static final String PRIVATE_CACHE = "private, no-cache";

    /**
     * The in-process validator memo, per site and file: the site node's stamp at the read
     * behind the stored ETag, trusted for a limited time.
     */
    static final long VALIDATOR_LIFETIME_NANOS = TimeUnit.SECONDS.toNanos(60);
    // Two entries at most per site, one per file; past the cap the whole memo is cleared rather
    // than evicting one entry.
    private static final int MAX_VALIDATORS = 2000;

    // Shared by all concurrent requests to this servlet, hence the concurrent map.
    private final transient Map<String, Validator> validators = new ConcurrentHashMap<>();

    private final transient SelvenoSitesService sitesService;

    @Activate
    public LlmsServlet(@Reference SelvenoSitesService sitesService) {
        this.sitesService = sitesService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            serve(request, response);
        } catch (IOException e) {
            LOGGER.debug("Could not write llms.txt", e);
        }
    }

    private void serve(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Without a forwarded URI, the site and file come from the request parameters.
        final Target target = Target.of(
                (String) request.getAttribute("javax.servlet.forward.request_uri"),
                Selveno.getContextPath(), request.getParameter("site"), request.getParameter("file"));
        if (target == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final String property = target.full() ? "j:llmsFull" : "j:llms";
        final String ifNoneMatch = request.getHeader("If-None-Match");

        final Read read = read(target, property, request.getServerName(), ifNoneMatch);
        // Answered from the memo without reading the file; the headers are still sent with the
        // 304.
        if (read.unchanged() != null) {
            headers(response, read.unchanged());
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        if (read.content() == null || read.content().isBlank()) {
            // A missing file must not be answered from a remembered validator.
            if (read.cacheKey() != null) {
                // The key is kept even when the read failed, so a failed read also drops the memo.
                validators.remove(read.cacheKey());
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        final byte[] body = read.content().getBytes(StandardCharsets.UTF_8);
        final String etag = etag(body);
        // Remembered even when this request ends in 304, so the next one can skip the read.
        remember(read.cacheKey(), read.stamp(), etag);
        headers(response, etag);
        if (matches(ifNoneMatch, etag)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        response.setContentType("text/plain;charset=UTF-8");
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }

    /** The outcome of reading a site's file, or the ETag when it is known to be unchanged. */
    private record Read(String content, String cacheKey, String stamp, String unchanged) { }

    /**
     * Reads a site's file, or answers a conditional request from the validator memo without
     * reading the file: the site node's stamp is checked against the memo, the file itself
     * only when the memo does not answer.
     */
    private Read read(Target target, String property, String serverName, String ifNoneMatch) {
        String cacheKey = null;
        String stamp = null;
        try {
            final JCRSessionWrapper session =
                    JCRSessionFactory.getInstance().getCurrentUserSession("live");
            // An empty or absent site key means the site of the requested host.
            String key = target.siteKey();
            if (key == null || key.isEmpty()) {
                key = siteOfHost(serverName, session);
            }
            // Keys from the request parameters or the host lookup are validated here; a malformed
            // key is a 404.
            final JCRNodeWrapper site = key != null && SITE_KEY.matcher(key).matches()
                    ? LlmsService.siteNode(session, key) : null;
            if (site == null) {
                return new Read(null, null, null, null);
            }
            // One entry per site and file, e.g. "acme/j:llms".
            cacheKey = key + "/" + property;
            stamp = stamp(site);
            final Validator known = validators.get(cacheKey);
            // A memo answers only when the stamp is unchanged, it is under 60 seconds old, and the
            // client already holds its ETag.
            if (known != null && known.isFor(stamp, System.nanoTime())
                    && matches(ifNoneMatch, known.etag())) {
                return new Read(null, cacheKey, stamp, known.etag());
            }
            return new Read(LlmsService.read(site, property), cacheKey, stamp, null);
        } catch (Exception e) {
            LOGGER.debug("Could not read {}", property, e);
            // Whatever key and stamp were reached are returned, so the caller can still drop a
            // stale memo.
            return new Read(null, cacheKey, stamp, null);
        }
    }

    /** What the request URL asks for: the site, if named, and which of the two files. */
    record Target(String siteKey, boolean full) {

        // The render prefix, with its optional language, stripped before matching the file.
        private static final Pattern RENDER_PREFIX =
                Pattern.compile("^/cms(?:/render/live)?(?:/[a-z]{2,3}(?:_[A-Z]{2})?)?(?=/)");
        // The file at the root, or under a named site.
        private static final Pattern PUBLIC_URL = Pattern.compile(
                "^(?:/sites/([A-Za-z0-9_-]{1,64}))?/llms(-full)?\\.txt$");

        /**
         * Parses the request URL, or {@code null} when the URL is not an llms file.
         *
         * @param forwardedUri the {@code javax.servlet.forward.request_uri}, or {@code null}
         * when the request was not forwarded
         * @param contextPath the webapp context path, as returned by
         * {@link Selveno#getContextPath()}
         * @param siteParameter the site key, used when there is no forwarded URI
         * @param fileParameter {@code full} for llms-full.txt, used when there is no forwarded URI
         * @return what the URL asks for, or {@code null}
         */
        static Target of(String forwardedUri, String contextPath, String siteParameter,
                String fileParameter) {
            if (forwardedUri == null) {
                // The parameters are not validated here; read checks the site key.
                return new Target(siteParameter, "full".equals(fileParameter));
            }
            final String normalized = PageMarkdown.withoutContext(forwardedUri, contextPath);
            final Matcher matcher = PUBLIC_URL
                    .matcher(RENDER_PREFIX.matcher(normalized).replaceFirst(""));
            return matcher.matches() ? new Target(matcher.group(1), matcher.group(2) != null)
                    : null;
        }
    }

    /**
     * Caching headers for llms files: public for guests, private otherwise, always
     * revalidated, with the ETag and {@code nosniff}.
     */
    static void headers(HttpServletResponse response, String etag) {
        // Decided per request from the current user, so guest and logged-in answers differ.
        response.setHeader("Cache-Control",
                SelvenoUserManagerService.isGuest(
                        JCRSessionFactory.getInstance().getCurrentUser())
                        ? PUBLIC_CACHE : PRIVATE_CACHE);
        response.setHeader("ETag", etag);
        response.setHeader("X-Content-Type-Options", "nosniff");
    }

    /**
     * Remembers the validator behind the content just served, so the next conditional request
     * skips the file read. Nothing is remembered without a cache key and a stamp.
     */
    private void remember(String cacheKey, String stamp, String etag) {
        if (cacheKey == null || stamp == null) {
            return;
        }
        // Clearing everything keeps the memo bounded without tracking age; it only costs a few
        // extra file reads.
        if (validators.size() >= MAX_VALIDATORS) {
            validators.clear();
        }
        validators.put(cacheKey, new Validator(stamp, etag, System.nanoTime()));
    }

    /**
     * A site node's freshness stamp: {@code jcr:lastModified}, plus {@code j:lastPublished}
     * where set, or null without a last-modified date.
     */
    private static String stamp(JCRNodeWrapper site) throws RepositoryException {
        if (!site.hasProperty("jcr:lastModified")) {
            return null;
        }
        final String modified = site.getProperty("jcr:lastModified").getString();
        // Publishing alone also changes the stamp: "modified|published".
        return site.hasProperty("j:lastPublished")
            ? modified + "|" + site.getProperty("j:lastPublished").getString() : modified;
    }

    /** The validator behind a body: the stamp it was read at, its ETag and when it was read. */
    record Validator(String stamp, String etag, long readAt) {

        /** Whether the memo matches the current stamp and is young enough to be believed. */
        boolean isFor(String currentStamp, long now) {
            // The difference of nanoTime values stays correct across overflow; a null current
            // stamp never matches.
            return currentStamp != null && currentStamp.equals(stamp)
                    && now - readAt < VALIDATOR_LIFETIME_NANOS;
        }
    }

    /**
     * The site served on a host: the site mapped to it, else the default site.
     *
     * @param serverName the requested host
     * @return the site key, or null
     */
    private String siteOfHost(String serverName, JCRSessionWrapper session)
            throws SelvenoException, RepositoryException {
        final String key = serverName == null ? null
                : sitesService.getSitenameByServerName(serverName.toLowerCase(Locale.ROOT));
        // The system site is never served as a host's site; the default site is used instead.
        if (key != null && !"systemsite".equals(key)) {
            return key;
        }
        JCRSiteNode site = (JCRSiteNode) sitesService.getDefaultSite(session);
        return site == null ? null : site.getSiteKey();
    }

    /** A strong ETag from a content digest: the same content always carries the same one. */
    static String etag(byte[] content) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
            // The first 16 bytes of the digest, so 32 hex characters between quotes.
            return "\"" + HexFormat.of().formatHex(digest, 0, 16) + "\"";
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether an {@code If-None-Match} header covers the served ETag, comparing weakly: a
     * {@code W/} prefix is ignored, and {@code *} matches anything.
     *
     * @param ifNoneMatch the request header, or null
     * @param etag the ETag served
     * @return true for a 304
     */
    static boolean matches(String ifNoneMatch, String etag) {
        if (ifNoneMatch == null) {
            return false;
        }
        // Each comma-separated entry is compared; "W/\"x\"" matches "\"x\"".
        for (String candidate : ifNoneMatch.split(",")) {
            final String c = candidate.trim();
            if ("*".equals(c) || etag.equals(c.startsWith("W/") ? c.substring(2) : c)) {
                return true;
            }
        }
        return false;
    }
}
