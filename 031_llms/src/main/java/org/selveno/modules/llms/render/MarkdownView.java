package org.selveno.modules.llms.render;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.PageMarkdown;
import org.selveno.modules.llms.service.internal.SiteWalker;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.Resource;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Builds the body of a page seen as Markdown, from its HTML rendering. */
public final class MarkdownView {

    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}\\u2028\\u2029]+");

    private MarkdownView() {
    }

    /** The YAML front matter, then the page converted to Markdown. */
    public static String render(HttpServletRequest request, HttpServletResponse response) throws RepositoryException {
        Resource resource = (Resource) request.getAttribute("currentResource");
        JCRNodeWrapper node = resource.getNode();
        // Depending on the page's canonical path ties the cached Markdown to changes of the page.
        resource.getDependencies().add(node.getCanonicalPath());
        // Any change below the page invalidates its Markdown too.
        resource.getRegexpDependencies().add(Pattern.quote(node.getCanonicalPath()) + "/.*");

        LlmsService service = BundleUtils.getOsgiService(LlmsService.class, null);
        // When the service is absent, images are dropped.
        boolean keepImages = service != null && service.keepsImages(node.getResolveSite().getSiteKey());

        // A dummy absolute base, so that relative links resolve while parsing.
        String base = NativeMarkdown.ORIGIN + node.getUrl();
        String html = NativeMarkdown.render(node.getPath(), resource.getLocale(), "html", request, response);
        // A null render is parsed as an empty page, so the title and body come out empty instead
        // of failing.
        Document page = Jsoup.parse(html == null ? "" : html, base);
        String title = PageMarkdown.titleOf(page);
        String description = node.hasProperty("jcr:description")
                ? node.getProperty("jcr:description").getString() : null;
        Calendar published = node.hasProperty("j:lastPublished")
                ? node.getProperty("j:lastPublished").getDate() : null;
        // The description is flattened to one line before quoting.
        return frontMatter(title, SiteWalker.oneLine(description),
                published == null ? null : published.toInstant()) + NativeMarkdown.convert(page, title, keepImages);
    }

    /**
     * The properties are written only when set, the title first whenever there is one.
     *
     * <p>The last update is written as a UTC date, without the time.</p>
     */
    static String frontMatter(String title, String description, Instant published) {
        StringBuilder yaml = new StringBuilder("---\n");
        if (title != null && !title.isBlank()) {
            yaml.append("title: ").append(quoted(title)).append('\n');
        }
        yaml.append("url: \"").append(NativeMarkdown.PAGE_URL).append("\"\n");
        if (description != null && !description.isBlank()) {
            yaml.append("description: ").append(quoted(description)).append('\n');
        }
        if (published != null) {
            // An instant late in the UTC day stays on that UTC date whatever the zone of the
            // server.
            yaml.append("last_updated: ").append(published.atZone(ZoneOffset.UTC).toLocalDate()).append('\n');
        }
        return yaml.append("---\n\n").toString();
    }

    private static String quoted(String text) {
        // Control characters and line separators collapse to one space, so the value stays on a
        // single YAML line.
        String line = CONTROL.matcher(text).replaceAll(" ").trim();
        // Backslashes are escaped before quotes so the added escapes are not doubled; a"b becomes
        // "a\"b".
        return "\"" + line.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
