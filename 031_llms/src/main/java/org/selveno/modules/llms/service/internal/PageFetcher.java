package org.selveno.modules.llms.service.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a page's rendered HTML over plain HTTP from a fixed base. Redirects are not followed automatically:
 * each one is checked to stay on the same scheme and authority as the request and on a path the given predicate
 * allows, so the fetch can never be carried off to another server.
 */
public final class PageFetcher {

    /**
     * Matched against the lowercased Content-Type, so "Charset=UTF-8" is found too. An opening
     * quote is skipped and a closing one is not captured.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([A-Za-z0-9._-]+)");
    /**
     * This counts requests, not redirects: four redirect responses in a row end the fetch, so at
     * most three redirects can lead to a page.
     */
    private static final int MAX_REDIRECTS = 4;
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER) // redirects re-validated on host below
            .build();

    private final String base;
    private final Duration timeout;
    private final int maxBytes;
    private final Predicate<String> redirectPath;

    public PageFetcher(String base, int timeoutSeconds, int maxBytes, Predicate<String> redirectPath) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        // Zero or negative timeouts become one second.
        this.timeout = Duration.ofSeconds(Math.max(1, timeoutSeconds));
        this.maxBytes = Math.max(1024, maxBytes);
        this.redirectPath = redirectPath;
    }

    /** Fetches {@code renderPath} (a URL path below the base), following checked redirects; throws if no usable HTML. */
    public String fetch(String renderPath) throws IOException, InterruptedException {
        if (renderPath == null || !renderPath.startsWith("/")) {
            throw new IOException("not a path");
        }
        URI uri = URI.create(base + renderPath);
        for (int hop = 0; hop < MAX_REDIRECTS; hop++) {
            HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout)
                    .header("Accept", "text/html")
                    .header("User-Agent", "Selveno-llms-generator")
                    .GET().build();
            HttpResponse<InputStream> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int status = response.statusCode();
            // Any 3xx lands here. The body is closed unread, and redirect() throws for a missing
            // or disallowed Location, which ends the fetch.
            if (status >= 300 && status < 400) {
                response.body().close();
                // Each hop is checked against the previous URI, so the whole chain stays on the
                // first request's scheme and authority.
                uri = redirect(uri, response.headers().firstValue("Location").orElse(null), redirectPath);
                continue;
            }
            String type = response.headers().firstValue("Content-Type").orElse("").toLowerCase(Locale.ROOT);
            // Only a 200 with an HTML type is accepted; any other status, or a missing
            // Content-Type, falls through to the error.
            if (status == 200 && type.contains("html")) {
                try (InputStream in = response.body()) { // close the connection once the body is read
                    // The body is cut at maxBytes, so a multi-byte character split at the limit
                    // decodes to a replacement character.
                    return new String(read(in), charset(type));
                }
            }
            response.body().close(); // not HTML: release without reading the rest
            throw new IOException("HTTP " + status);
        }
        throw new IOException("too many redirects");
    }

    /** Resolves {@code location} and allows it only onto the same scheme/authority and an allowed path. */
    static URI redirect(URI from, String location, Predicate<String> allowedPath) throws IOException {
        if (location == null || location.isEmpty()) {
            throw new IOException("redirect without location");
        }
        URI resolved;
        try {
            resolved = from.resolve(location);
        } catch (IllegalArgumentException e) {
            throw new IOException("redirect to an invalid location");
        }
        URI to = resolved.normalize();
        if (!from.getScheme().equals(to.getScheme()) || !from.getAuthority().equals(to.getAuthority())) {
            throw new IOException("redirect off this server");
        }
        // The target path must also be unambiguous and accepted by the caller's predicate.
        String path = to.getRawPath();
        // The ambiguity check reads the path before normalize(), while the predicate sees the
        // normalized one.
        if (path == null || resolved.getRawPath() == null
                || hasAmbiguousSegment(resolved.getRawPath()) || !allowedPath.test(path)) {
            throw new IOException("redirect off this site");
        }
        return to;
    }

    /**
     * Encoded dots, slashes, backslashes or percent signs, path parameters, backslashes or empty segments, which
     * could otherwise re-map outside the allowed prefix.
     */
    private static boolean hasAmbiguousSegment(String rawPath) {
        String p = rawPath.toLowerCase(java.util.Locale.ROOT);
        // "%25" catches double encoding such as "%252e", which one round of decoding turns into
        // "%2e".
        return p.contains("%2e") || p.contains("%2f") || p.contains("%5c")
                || p.contains("%25") || p.indexOf(';') >= 0 || p.indexOf('\\') >= 0 || p.contains("//");
    }

    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops at end of stream or once maxBytes are stored; the rest is never read and is
        // dropped when the stream closes.
        while ((n = in.read(buffer)) > 0 && out.size() < maxBytes) {
            // For example, with maxBytes 10000 the first read stores 8192 bytes and the second
            // only 1808.
            out.write(buffer, 0, Math.min(n, maxBytes - out.size()));
        }
        return out.toByteArray();
    }

    private static Charset charset(String contentType) {
        Matcher m = CHARSET.matcher(contentType);
        if (m.find()) {
            try {
                // Unknown or malformed names throw IllegalArgumentException subtypes and fall back
                // to UTF-8.
                return Charset.forName(m.group(1));
            } catch (IllegalArgumentException ignored) {
                // fall through
            }
        }
        return StandardCharsets.UTF_8;
    }
}
