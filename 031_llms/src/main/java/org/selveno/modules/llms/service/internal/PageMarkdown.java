package org.selveno.modules.llms.service.internal;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Pure naming/matching rules for the rendered pages: vanity URLs of a page's markdown alternate, the site a render
 * path belongs to, and whether a fetched page is the page asked for. No JCR access, so unit-testable in isolation.
 */
public final class PageMarkdown {

    /** Matches any page's render path ({@code group(1)} = the site key). */
    private static final Pattern PAGE = Pattern.compile(
            "^(?:/cms(?:/render/live)?)?(?:/[a-z]{2,3}(?:_[A-Z]{2})?)?/sites/([A-Za-z0-9_-]{1,64})/[^?#]*\\.html$");

    /** An acceptable vanity URL: up to 12 segments of plain characters, none starting with a dot. */
    private static final Pattern VANITY = Pattern.compile("^(?:/[A-Za-z0-9_~-][A-Za-z0-9._~-]*){1,12}$");

    /** Maximum length of an accepted vanity URL. */
    private static final int MAX_VANITY_LENGTH = 255;

    /** First path segments a vanity URL must not use. */
    private static final Set<String> RESERVED = Set.of("cms", "modules", "files", "repository",
            "engines", "gwt", "tools", "sites", "welcome", "start", "administration", "selveno", "css", "javascript",
            "icons", "flow", "validateTicket");

    private static final String MARKDOWN = ".md";

    private PageMarkdown() {
    }

    /**
     * The vanity path of a {@code .md} request (without the {@code .md} suffix and the context path), or
     * {@code null} when the URI is a {@code .html.md} render path, lies outside the context path, is not a plain
     * vanity path or starts with a reserved segment.
     *
     * @param forwardedUri the requested URI
     * @param contextPath  the request's context path, or empty/null
     */
    public static String vanityOf(String forwardedUri, String contextPath) {
        if (forwardedUri == null || !forwardedUri.endsWith(MARKDOWN) || forwardedUri.endsWith(".html.md")) {
            return null;
        }
        // For example, "/ctx/about/team.md" loses ".md" to become "/ctx/about/team", then loses
        // the context path to become "/about/team".
        String path = forwardedUri.substring(0, forwardedUri.length() - MARKDOWN.length());
        if (contextPath != null && !contextPath.isEmpty()) {
            // The trailing "/" keeps context "/ctx" from matching "/ctxother/a.md".
            if (!path.startsWith(contextPath + "/")) {
                return null;
            }
            path = path.substring(contextPath.length());
        }
        // The length limit applies after the suffix and the context path are removed.
        if (path.length() <= MAX_VANITY_LENGTH && VANITY.matcher(path).matches()) {
            // A vanity URL cannot live under a reserved first segment.
            int end = path.indexOf('/', 1);
            // "/cms/x" yields "cms" and "/about" yields "about". RESERVED is compared
            // case-sensitively.
            String first = end < 0 ? path.substring(1) : path.substring(1, end);
            return RESERVED.contains(first) ? null : path;
        }
        return null;
    }

    /** The URI with the context path removed when it lies below it, else the URI unchanged. */
    public static String withoutContext(String uri, String contextPath) {
        // Same boundary rule as vanityOf: "/ctxother/a" and "/ctx" itself are returned unchanged.
        return contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath + "/")
                ? uri.substring(contextPath.length())
                : uri;
    }

    /** The site key a render path belongs to, or {@code null}. Rejects ambiguous encodings. */
    public static String siteKeyOf(String rawPath) {
        // Checked before the pattern, whose [^?#]* would otherwise accept encoded or dot segments
        // such as "/sites/a/%2e%2e/b.html".
        if (rawPath == null || isAmbiguous(rawPath)) {
            return null;
        }
        Matcher m = PAGE.matcher(rawPath);
        // For example, "/cms/render/live/en/sites/acme/home.html" gives "acme".
        return m.matches() ? m.group(1) : null;
    }

    /**
     * True when the fetched path ends with the asked path, either as given or, when unambiguous, decoded.
     */
    public static boolean isSamePage(String asked, String fetched) {
        // The leading "/" makes the suffix match start on a segment boundary, so "/home.html" does
        // not match "/sites/a/xhome.html".
        if (asked == null || fetched == null || asked.isEmpty() || !asked.startsWith("/")) {
            return false;
        }
        if (fetched.endsWith(asked)) {
            return true;
        }
        // Compare the decoded form too, unless the asked path carries ambiguous encodings.
        String decoded = isAmbiguous(asked) ? null : decoded(asked);
        // Decoding is skipped for ambiguous paths, so an encoded slash or dot cannot create a
        // match.
        return decoded != null && fetched.endsWith(decoded);
    }

    /** The path with percent escapes decoded as UTF-8 ('+' kept literal), or {@code null} on a malformed escape. */
    public static String decoded(String rawPath) {
        try {
            // '+' is escaped first so it survives as '+' instead of becoming a space: "/a+b%20c"
            // decodes to "/a+b c". A bad escape such as "%zz" gives null.
            return URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** The page's title (the first H1, else the HTML title), whitespace-normalized. */
    public static String titleOf(Document page) {
        Element h1 = page.selectFirst("h1");
        String title = h1 == null ? "" : h1.text().trim();
        // An H1 holding only whitespace falls back to the HTML title, and "Hello\n  World" becomes
        // "Hello World".
        return (title.isEmpty() ? page.title() : title).replaceAll("\\s+", " ").trim();
    }

    /**
     * Same tests as PageFetcher's redirect check plus literal dot segments, since these paths are
     * matched without normalization.
     */
    private static boolean isAmbiguous(String rawPath) {
        String p = rawPath.toLowerCase(Locale.ROOT);
        return p.contains("%2e") || p.contains("%2f") || p.contains("%5c")
                || p.contains("%25") || p.indexOf(';') >= 0 || p.indexOf('\\') >= 0
                || p.contains("//") || p.contains("/../") || p.contains("/./")
                || p.endsWith("/..") || p.endsWith("/.");
    }
}
