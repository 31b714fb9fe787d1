package org.selveno.modules.llms.service.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure helpers that make a page's Markdown rendition and the site's llms index
 * discoverable: {@code <link>} elements inserted into the page's HTML, and the
 * value of a {@code Link:} response header.
 */
public final class DiscoveryLinks {

    /**
     * Matches only the opening head tag, "<head>" or "<head" followed by whitespace and
     * attributes, so "<header>" never matches; case is ignored.
     */
    private static final Pattern HEAD = Pattern.compile("<head(?:\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private DiscoveryLinks() {
    }

    /**
     * Insert the discovery links into a page's HTML: the Markdown alternate and/or
     * the llms index ({@code describedby}). Each link is skipped when the
     * markup already carries that relation — a page that advertises its own
     * Markdown form (a {@code <link rel="alternate">} in its template) must get
     * one link for it, not two — and {@code html} is returned unchanged when there
     * is no {@code <head>}.
     */
    public static String addTo(String html, String markdownHref, String llmsHref) {
        // A null page comes back as null, and with both hrefs null the markup is returned
        // untouched.
        if (html == null || (markdownHref == null && llmsHref == null)) {
            return html;
        }
        Matcher head = HEAD.matcher(html);
        if (!head.find()) {
            return html;
        }
        StringBuilder links = new StringBuilder();
        // Both relation checks are substring tests over the whole markup, not just the head, so a
        // matching attribute anywhere on the page suppresses that link.
        if (markdownHref != null && !html.contains("type=\"text/markdown\"")) {
            links.append("<link rel=\"alternate\" type=\"text/markdown\" href=\"")
                    .append(attribute(markdownHref)).append("\"/>");
        }
        if (llmsHref != null && !html.contains("rel=\"describedby\"")) {
            links.append("<link rel=\"describedby\" href=\"").append(attribute(llmsHref)).append("\"/>");
        }
        if (links.isEmpty()) {
            return html;
        }
        // The links go directly after the first head tag, ahead of everything the template put in
        // the head.
        return html.substring(0, head.end()) + links + html.substring(head.end());
    }

    /**
     * The context-qualified URL of a page's Markdown rendition, given its render
     * URL; {@code null} for anything that is not site content.
     */
    public static String markdownHref(String renderUrl, String contextPath, String language,
                                      String defaultLanguage) {
        // A null context path stands for the root context, so the render URL must then start with
        // "/".
        String context = contextPath == null ? "" : contextPath;
        if (renderUrl == null || language == null || !renderUrl.startsWith(context + "/")) {
            return null;
        }
        // Example: context "/ctx", language "en" as default, URL
        // "/ctx/cms/render/live/en/sites/acme/home" gives "/ctx/sites/acme/home.md"; any other
        // language keeps the full render path.
        String path = renderUrl.substring(context.length());
        String prefix = "/cms/render/live/" + language;
        // for the default language, strip "/cms/render/live/<lang>" and keep "/sites/..."
        if (language.equals(defaultLanguage) && path.startsWith(prefix + "/sites/")) {
            path = path.substring(prefix.length());
        }
        // only site content is exposed as Markdown
        return PageMarkdown.siteKeyOf(path) == null ? null : context + path + ".md";
    }

    /**
     * The {@code Link} response-header field value advertising a page's
     * {@code canonical} representation and, when known, its llms index
     * ({@code describedby}); {@code null} when there is neither.
     */
    public static String header(String canonicalHref, String llmsHref) {
        StringBuilder value = new StringBuilder();
        if (canonicalHref != null) {
            value.append('<').append(uriReference(canonicalHref)).append(">; rel=\"canonical\"");
        }
        if (llmsHref != null) {
            // Several link values share one header field, separated by ", ".
            value.append(value.isEmpty() ? "" : ", ").append('<').append(uriReference(llmsHref))
                    .append(">; rel=\"describedby\"");
        }
        return value.isEmpty() ? null : value.toString();
    }

    private static String attribute(String href) {
        // "&" is escaped first so the entities added after it are not escaped again.
        return href.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Strip everything outside printable ASCII (spaces and line breaks included)
     *  before embedding the value in a {@code Link} header, so it cannot break the
     *  header; {@code <} / {@code >} are percent-encoded rather than dropped. */
    private static String uriReference(String href) {
        return href.replaceAll("[^\\x21-\\x7E]", "").replace("<", "%3C").replace(">", "%3E");
    }
}
