package org.selveno.modules.llms.service.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns a rendered page (a Jsoup DOM) into Markdown that reads on its own.
 *
 * <ul>
 *   <li><b>Disclosure</b>: hidden panels that a control opens (tabs, accordions,
 *       slides) are revealed; content hidden by an inline style that nothing
 *       opens is dropped.</li>
 *   <li><b>Chrome removal</b>: the semantic landmarks (header, footer,
 *       navigation, aside, banner/contentinfo/complementary/search roles) outside
 *       the content, plus elements whose class or id names a chrome region
 *       (header, footer, navbar, nav, menu, cookies, copyright, ...).</li>
 *   <li><b>Content root</b>: the first of {@code main}/[role=main], a single
 *       {@code article}, {@code #content}, {@code #main}, {@code .content},
 *       {@code .main} that carries at least 90% of the chrome-free page text;
 *       otherwise the body with its chrome removed.</li>
 *   <li><b>Scoped contents</b>: breadcrumbs are dropped, and so are menus
 *       beside the content, outside the page's article, or small next to the
 *       page.</li>
 * </ul>
 *
 * <p>Headings and tables keep their Markdown structure. Links are mapped
 * through the caller's link map; same-page anchors and any scheme outside
 * http/https/mailto/tel lose their target and keep only their text.</p>
 */
public final class HtmlToMarkdown {

    private static final String ARTICLE = "article";
    private static final String TABLE = "table";

    /** Always chrome or interactive dead weight, wherever it sits. */
    private static final String DROPPED = "script, style, noscript, template, svg, object, embed, canvas, "
            + "button, input, select, textarea, label, dialog, [role=dialog], [role=alertdialog], "
            + "[hidden], [aria-hidden=true], .sr-only, .visually-hidden";

    /** What conceals a panel (see {@link #revealDisclosed}). */
    private static final String HIDDEN = "[hidden], [aria-hidden=true], [style~=(?i)display\\s*:\\s*none]";

    /** Overlays that are never revealed. */
    private static final String NEVER_REVEALED = "dialog, [role=dialog], [role=alertdialog], .modal";

    /** Headings, including a disclosure's summary. */
    private static final String HEADINGS = "h1, h2, h3, h4, h5, h6, summary";

    /** Content roots, in priority order (most explicit first). */
    private static final String[] CONTENT_ROOTS = {
            "main, [role=main]", ARTICLE, "#content", "#main", ".content", ".main"};

    /** A root wins only when it carries this share of the page text. */
    private static final double WHOLE_CONTENT_SHARE = 0.9;

    /** Chrome class/id names, whole-token, with optional prefixes ("site-header")
     *  and suffixes ("footer-links"). */
    private static final Pattern CHROME_NAME = Pattern.compile(
            "^(?:site-|global-|blog-|main-|top-)?(?:header|footer|navbar|topbar|masthead)(?:[-_].*)?$");
    /**
     * Compared as whole, lower-cased tokens: "main-nav" or "navigation" do not match.
     */
    private static final Set<String> CHROME_NAMES = Set.of(
            "nav", "menu", "copyright", "skip-link", "skip-links", "skiplinks", "cookies", "cookie-banner");

    /** A chrome-named element carrying this share of the page text wraps the
     *  page and is kept. */
    private static final double WRAPPER_SHARE = 0.9;

    /**
     * A class containing "breadcrumb" anywhere, or an aria-label containing any of the three words
     * in any case.
     */
    private static final String BREADCRUMB = "[class*=breadcrumb], [aria-label~=(?i)breadcrumb|ariane|brotkr]";
    private static final String MENU =
            "nav, [role=navigation], [role=menu], [role=menubar], .dropdown-menu, ul.nav, ol.nav";

    /** A menu this large (share of the page) is the page, not navigation. */
    private static final double MENU_PAGE_SHARE = 0.5;

    /** Beside the content: a menu living here is side navigation. */
    private static final String BESIDE = "aside, [role=complementary]";

    /** Where the prose is: when the page has such content, a menu outside it goes. */
    private static final String ARTICLES = "article, [role=article]";

    /**
     * Landmarks that removeChrome drops unless they sit inside the content.
     */
    private static final String CHROME = "header, footer, nav, aside, "
            + "[role=navigation], [role=banner], [role=contentinfo], [role=complementary], [role=search]";

    /**
     * Three or more newlines collapse to one blank line.
     */
    private static final Pattern BLANK_LINES = Pattern.compile("\n{3,}");
    /**
     * Newlines are left out so a br's line break survives tidy.
     */
    private static final Pattern SPACES = Pattern.compile("[ \\t\\r\\f]+");
    /** Stray tag fragments left as text, e.g. {@code "</div"}. */
    private static final Pattern TAG_DEBRIS = Pattern.compile("\\s*</?[A-Za-z][A-Za-z0-9-]*\\s*");

    /** Sentence-final punctuation: a heading in flat output that does not end
     *  with one gets a colon. */
    private static final String SENTENCE_END = ".:!?";

    /** Link schemes kept by the conversion (everything else loses its target). */
    private static final Set<String> LINK_SCHEMES = Set.of("http", "https", "mailto", "tel");
    /** Schemes kept for image and embed sources. */
    private static final Set<String> IMAGE_SCHEMES = Set.of("http", "https");

    /**
     * These elements end the current inline run and render as their own block; everything else,
     * including iframe and img, is walked inline.
     */
    private static final Set<String> BLOCKS = Set.of("address", ARTICLE, "aside", "blockquote", "dd", "details",
            "div", "dl", "dt", "fieldset", "figcaption", "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5",
            "h6", "header", "hr", "li", "main", "nav", "ol", "p", "pre", "section", "summary", TABLE, "tbody", "td",
            "tfoot", "th", "thead", "tr", "ul");

    private HtmlToMarkdown() {
    }

    /**
     * @param page     the rendered page (parsed fresh by the caller)
     * @param title    the page title — a leading h1 matching it is skipped
     * @param linkMap  maps an absolute link to the reader's destination, or
     *                 returns it unchanged
     */
    public static String convert(Document page, String title, UnaryOperator<String> linkMap) {
        return convert(page, title, linkMap, false);
    }

    /**
     * @param keepImages render images as Markdown images of their sources,
     *        instead of losing them
     */
    public static String convert(Document page, String title, UnaryOperator<String> linkMap, boolean keepImages) {
        Element body = page.body();
        // reveal what opens, strip what never will, before the page's own
        // scaffolding goes away
        revealDisclosed(body);
        // a button inside a heading is an expand/collapse toggle named by its
        // own label: the label survives as prose
        for (Element heading : body.select(HEADINGS)) {
            // Unwrapping keeps the button's label in the heading, which must happen before DROPPED
            // removes every button.
            heading.select("button").unwrap();
        }
        // Runs after revealDisclosed: opened panels no longer carry hidden or aria-hidden, so only
        // the never-opened ones go here. The selection covers the whole document, head included.
        page.select(DROPPED).remove();

        // When no root qualifies, this strips chrome from the live body and returns it.
        Element main = mainContent(body);
        main.select(BREADCRUMB).remove();
        // menus beside the content, outside the page's article, or small next
        // to the page are navigation and go
        removeMenusBesideContent(main);

        // The top-level writer is not flat: headings render as "#" blocks, and the first h1 equal
        // to the title is skipped.
        Writer writer = new Writer(title, linkMap, false, keepImages);
        writer.blocks(main, 0);
        return writer.result();
    }

    private static void revealDisclosed(Element body) {
        // controls name their targets by id, in aria-controls or (Bootstrap)
        // data-bs-target / data-target / href="#id"
        Map<String, Element> controls = controlsOf(body);
        for (Element hidden : body.select(HIDDEN)) {
            if (hidden.closest(NEVER_REVEALED) != null) {
                continue; // never disclosed, by construction
            }
            revealOrDrop(hidden, controls);
        }
        // a tab names the panel it opens: state that label at the top of the panel
        for (Map.Entry<String, Element> entry : controls.entrySet()) {
            Element control = entry.getValue();
            // A control may name an id the page lacks; such a target is skipped.
            Element panel = body.getElementById(entry.getKey());
            if (panel != null && namesItsPanel(control, panel)) {
                // Example: a tab "Pricing" controlling #p1 puts a bold "Pricing" paragraph first
                // in #p1.
                panel.prependElement("p").appendElement("strong").text(control.text().trim());
            }
        }
    }

    private static Map<String, Element> controlsOf(Element body) {
        Map<String, Element> controls = new HashMap<>();
        for (Element control : body.select(
                "[aria-controls], [data-bs-target], [data-target], a[href^=#][data-toggle], a[href^=#][data-bs-toggle]")) {
            for (String attribute : new String[] {"aria-controls", "data-bs-target", "data-target", "href"}) {
                // data-bs-target reads naturally with a '#' (data-bs-target="#faq"),
                // aria-controls does not — strip it so the two forms match
                for (String id : control.attr(attribute).trim().split("\\s+")) {
                    String target = id.startsWith("#") ? id.substring(1) : id;
                    if (!target.isEmpty()) {
                        // The first control in document order wins, so its text is the label a
                        // panel gets.
                        controls.putIfAbsent(target, control);
                    }
                }
            }
        }
        return controls;
    }

    private static void revealOrDrop(Element hidden, Map<String, Element> controls) {
        if (isDisclosed(hidden, controls)) {
            // The whole style attribute goes, so no HIDDEN or DROPPED selector matches the panel
            // any more; Markdown carries no styling anyway.
            hidden.removeAttr("hidden").removeAttr("aria-hidden").removeAttr("style");
        } else if (hidden.hasAttr("style") && !hidden.hasAttr("hidden")
                && !"true".equals(hidden.attr("aria-hidden"))) {
            // hidden only by an inline style, and no widget opens it: dropped.
            // [hidden] and aria-hidden elements are left to the DROPPED selector
            hidden.remove();
        }
    }

    private static boolean namesItsPanel(Element control, Element panel) {
        // Either the control's role or the panel's role makes the pair a tab.
        boolean tab = "tab".equals(control.attr("role")) || "tabpanel".equals(panel.attr("role"));
        return tab && !control.text().isBlank()
                && control.closest(HEADINGS) == null // a control in a heading is already a label
                && control.closest("nav, [role=navigation]") == null // a tab in navigation is a menu
                && panel.closest(NEVER_REVEALED) == null; // overlays are never revealed
    }

    private static boolean isDisclosed(Element hidden, Map<String, Element> controls) {
        // a tabpanel is part of its tablist, a carousel slide part of its frame
        if ("tabpanel".equals(hidden.attr("role")) || "slide".equals(hidden.attr("aria-roledescription"))) {
            return true;
        }
        // otherwise it, or one of its ancestors, must be the target of a control
        Element el = hidden;
        while (el != null) {
            if (!el.id().isEmpty() && controls.containsKey(el.id())) {
                return true;
            }
            el = el.parent();
        }
        return false;
    }

    private static Element mainContent(Element body) {
        // A clone is measured so the live body keeps its chrome until a root is chosen; candidates
        // are selected from the unmodified body.
        Element withoutChrome = body.clone();
        removeChrome(withoutChrome);
        int all = withoutChrome.text().length();
        for (String selector : CONTENT_ROOTS) {
            List<Element> found = body.select(selector);
            if (found.isEmpty() || ARTICLE.equals(selector) && found.size() > 1) {
                // several <article>s are a LIST of things, not the content
                continue;
            }
            // Example: chrome-free text of 1000 characters; a main with 950 wins (at least 900),
            // one with 850 falls through to the next selector. Only the first match of each
            // selector is tested, and an empty page skips them all.
            if (all > 0 && found.get(0).text().length() >= all * WHOLE_CONTENT_SHARE) {
                return found.get(0);
            }
        }
        // no root holds the prose: cut the chrome out of the body itself
        removeChrome(body);
        return body;
    }

    private static void removeMenusBesideContent(Element main) {
        // Measured once, before any menu goes, so every share is against the original text.
        int total = main.text().length();
        boolean hasArticle = !main.select(ARTICLES).isEmpty();
        for (Element menu : main.select(MENU)) {
            if (menu == main || menu.parent() == null) {
                continue; // the root itself, or already removed with an ancestor
            }
            boolean beside = menu.closest(BESIDE) != null
                    // a menu outside the page's <article> is not part of its prose
                    || hasArticle && menu.closest(ARTICLES) == null;
            // Example: 2000 characters of content; an 800-character menu goes, a 1200-character
            // one stays unless it is beside the content or outside the article.
            if (beside || menu.text().length() < total * MENU_PAGE_SHARE) {
                menu.remove();
            }
        }
    }

    private static void removeChrome(Element root) {
        // Measured before either pass removes anything.
        int total = root.text().length();
        for (Element el : root.select(CHROME)) {
            String name = el.normalName();
            // an un-roled header/footer/aside inside an article, section or main
            // is the content's own; other landmarks only count as content inside
            // an article or main
            boolean sectioning = "header".equals(name) || "footer".equals(name) || "aside".equals(name);
            // The search starts at the parent, so a landmark never counts as its own container.
            boolean ofContent = el.parent() != null
                    && (sectioning && !el.hasAttr("role")
                            ? el.parent().closest("article, section, main, [role=main]") != null
                            : el.parent().closest("article, main, [role=main]") != null);
            if (!ofContent) {
                el.remove();
            }
        }
        for (Element el : root.select("[class], [id]")) {
            if (el == root || el.parent() == null || !isNamedChrome(el)) {
                continue;
            }
            if (el.closest(ARTICLE + ", main, [role=main]") != null) {
                // chrome-named, but it sits inside the content
                continue;
            }
            // Example: total 1000; a #header holding 950 characters wraps the page and stays, one
            // holding 120 goes.
            if (el.text().length() < total * WRAPPER_SHARE) {
                // chrome, unless it holds most of the page
                el.remove();
            }
        }
    }

    private static boolean isNamedChrome(Element el) {
        if (isChromeName(el.id())) {
            return true;
        }
        for (String name : el.classNames()) {
            if (isChromeName(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isChromeName(String name) {
        // Lower-cased first, so "Site-Header" matches; an empty id or class never does.
        String n = name.toLowerCase(Locale.ROOT);
        return !n.isEmpty() && (CHROME_NAMES.contains(n) || CHROME_NAME.matcher(n).matches());
    }

    /** The block walk: inline content accumulates until the next block element,
     *  then every block renders with its own structure (no flattening). */
    private static final class Writer {
        private final String title;
        private final UnaryOperator<String> linkMap;
        /** Fragment output collapsed to one line (list items, table cells):
         *  headings become sentences, not "#" blocks. */
        private final boolean flat;
        private final boolean keepImages;
        private final List<String> out = new ArrayList<>();
        /**
         * Only the first h1 equal to the title is skipped; later ones render.
         */
        private boolean titleSeen;

        Writer(String title, UnaryOperator<String> linkMap, boolean flat, boolean keepImages) {
            this.keepImages = keepImages;
            // A null title becomes "", which no heading matches since empty headings are dropped
            // first.
            this.title = title == null ? "" : title.trim();
            this.linkMap = linkMap;
            this.flat = flat;
            // in a fragment the title is the caller's business, not ours
            this.titleSeen = flat;
        }

        String result() {
            // Blocks are separated by one blank line, and runs of blank lines inside a block
            // collapse too.
            return BLANK_LINES.matcher(String.join("\n\n", out)).replaceAll("\n\n").trim();
        }

        void blocks(Element container, int listDepth) {
            StringBuilder inline = new StringBuilder();
            for (Node child : container.childNodes()) {
                if (child instanceof Element el && BLOCKS.contains(el.normalName())) {
                    // Flushing before each block keeps document order.
                    flush(inline);
                    block(el, listDepth);
                } else {
                    inline.append(inline(child));
                }
            }
            flush(inline);
        }

        private void flush(StringBuilder inline) {
            String text = tidy(inline.toString());
            if (!text.isEmpty()) {
                out.add(text);
            }
            inline.setLength(0);
        }

        private void block(Element el, int listDepth) {
            switch (el.normalName()) {
                case "h1", "h2", "h3", "h4", "h5", "h6" ->
                    heading(el, el.normalName().charAt(1) - '0');
                case "p", "summary", "figcaption" ->
                    add(tidy(inlineOf(el)));
                case "dt" ->
                    // a definition term is the label of the dd that follows
                    add(wrap(tidy(inlineOf(el)), "**"));
                case "ul", "ol" ->
                    add(list(el, listDepth));
                case "blockquote" -> add(quote(el));
                // wholeText keeps spacing and line breaks verbatim; inline markup inside is not
                // converted.
                case "pre" -> add("```\n" + el.wholeText().stripTrailing() + "\n```");
                case TABLE -> add(table(el));
                case "hr" -> add("---");
                // bare <div>/<section>/<form>... are structure, not content:
                // out they go, children kept
                default -> blocks(el, listDepth);
            }
        }

        private void add(String block) {
            if (block != null && !block.isBlank()) {
                out.add(block);
            }
        }

        private void heading(Element el, int level) {
            String text = tidy(inlineOf(el));
            if (text.isEmpty()) {
                return;
            }
            if (level == 1 && !titleSeen && text.equalsIgnoreCase(title)) {
                // the rendered page starts with its own title, which the caller
                // already has
                titleSeen = true;
                return;
            }
            if (flat) {
                // the heading becomes a sentence instead of breaking the line
                out.add(SENTENCE_END.indexOf(text.charAt(text.length() - 1)) >= 0 ? text : text + ":");
                return;
            }
            // Levels 1 and 2 both render as "##", leaving the single "#" level unused for content
            // headings.
            out.add("#".repeat(Math.max(2, level)) + " " + text);
        }

        private String list(Element list, int depth) {
            boolean ordered = "ol".equals(list.normalName());
            // Two spaces per nesting level, so a depth-1 item starts with "  - ".
            String indent = "  ".repeat(depth);
            StringBuilder sb = new StringBuilder();
            int index = 1;
            for (Element item : list.children()) {
                List<String> nested = new ArrayList<>();
                // Only li children render; anything else in a list yields an empty line and is
                // skipped.
                String line = "li".equals(item.normalName()) ? itemLine(item, depth, nested) : "";
                if (line.isEmpty() && nested.isEmpty()) {
                    continue;
                }
                // The index counts rendered items only, so skipped items leave no gap, and
                // numbering always starts at 1.
                sb.append(indent).append(ordered ? (index++) + ". " : "- ").append(line).append('\n');
                // Nested list strings already carry their deeper indent.
                nested.forEach(n -> sb.append(n).append('\n'));
            }
            return sb.toString().stripTrailing();
        }

        private String itemLine(Element item, int depth, List<String> nested) {
            StringBuilder text = new StringBuilder();
            for (Node child : item.childNodes()) {
                if (child instanceof Element el
                        && ("ul".equals(el.normalName()) || "ol".equals(el.normalName()))) {
                    // nested lists render below the item, one level deeper
                    nested.add(list(el, depth + 1));
                } else if (child instanceof Element blockChild && BLOCKS.contains(blockChild.normalName())) {
                    // The leading space keeps a block's first word off the preceding text; tidy
                    // collapses any double space.
                    text.append(' ').append(textOfBlock(blockChild));
                } else {
                    text.append(inline(child));
                }
            }
            return tidy(text.toString());
        }

        /** A block inside an item/cell loses its structure but keeps text. */
        private String textOfBlock(Element el) {
            // A flat writer starts with titleSeen true, so no h1 inside a cell or item is dropped,
            // and its headings become sentences.
            Writer inner = new Writer("", linkMap, true, keepImages);
            inner.blocks(el, 0);
            return oneLine(inner.result());
        }

        private String quote(Element el) {
            Writer inner = new Writer("", linkMap, false, keepImages);
            inner.titleSeen = true; // a page title cannot appear inside a quote
            inner.blocks(el, 0);
            String text = inner.result();
            // Every line is prefixed, blank separators included, so the quote stays continuous.
            return text.isEmpty() ? "" : "> " + text.replace("\n", "\n> ");
        }

        private String table(Element table) {
            List<List<String>> rows = new ArrayList<>();
            for (Element row : table.select("tr")) {
                if (row.closest(TABLE) != table) {
                    continue; // rows of nested tables belong to their cell
                }
                List<String> cells = cellsOf(row);
                if (!cells.isEmpty()) {
                    rows.add(cells);
                }
            }
            if (rows.isEmpty()) {
                return "";
            }
            // Example: rows of 2, 3 and 1 cells are all padded to 3.
            int columns = rows.stream().mapToInt(List::size).max().orElse(0);
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < rows.size(); r++) {
                List<String> cells = rows.get(r);
                while (cells.size() < columns) {
                    cells.add("");
                }
                sb.append("| ").append(String.join(" | ", cells)).append(" |\n");
                if (r == 0) {
                    // the first row is always the header
                    sb.append("|").append(" --- |".repeat(columns)).append('\n');
                }
            }
            return sb.toString().trim();
        }

        private List<String> cellsOf(Element row) {
            List<String> cells = new ArrayList<>();
            for (Element cell : row.children()) {
                if (!"td".equals(cell.normalName()) && !"th".equals(cell.normalName())) {
                    continue;
                }
                // Escaped pipes keep a cell's text from adding columns; each td or th is one
                // column whatever its colspan.
                cells.add(textOfBlock(cell).replace("|", "\\|"));
            }
            return cells;
        }

        // --- inline level ----------------------------------------------------

        private String inlineOf(Element el) {
            StringBuilder sb = new StringBuilder();
            for (Node child : el.childNodes()) {
                sb.append(child instanceof Element e && BLOCKS.contains(e.normalName())
                        // a block in inline context stays separated rather than
                        // gluing its last word
                        ? " " + textOfBlock(e) + " " : inline(child));
            }
            return sb.toString();
        }

        private String inline(Node node) {
            if (node instanceof TextNode text) {
                // a stray tag fragment left as text is not content
                return TAG_DEBRIS.matcher(text.text()).matches() ? "" : text.text();
            }
            if (!(node instanceof Element el)) {
                return "";
            }
            return switch (el.normalName()) {
                case "a" -> link(el);
                case "img" -> keepImages ? image(el) : "";
                case "iframe" -> embed(el);
                case "strong", "b" -> wrap(inlineOf(el), "**");
                case "em", "i" -> wrap(inlineOf(el), "*");
                // text() flattens nested markup and escapes nothing inside the backticks.
                case "code", "kbd", "samp" -> wrap(el.text(), "`");
                // tidy keeps this newline as a line break within the block.
                case "br" -> "\n";
                default -> inlineOf(el);
            };
        }

        /**
         * An embed (an iframe) becomes a link to its source, labelled by its
         * title. Only frames with an http(s) source and a title survive.
         */
        private String embed(Element iframe) {
            String label = iframe.attr("title").trim();
            String src = iframe.absUrl("src");
            if (label.isEmpty() || !hasScheme(src, IMAGE_SCHEMES)) {
                return "";
            }
            return "[" + label.replace("[", "\\[").replace("]", "\\]") + "](" + target(src) + ")";
        }

        private String link(Element a) {
            String text = tidy(inlineOf(a));
            String href = a.absUrl("href");
            // The raw href is checked too, since absUrl resolves "#x" against the page's own http
            // URL.
            if (!hasScheme(href, LINK_SCHEMES) || a.attr("href").startsWith("#")) {
                // same-page anchors, javascript:, data: and friends: the text
                // survives, the target does not
                return text;
            }
            if (text.isEmpty()) {
                // an icon-only link: the destination still helps a reader,
                // under its own label
                text = a.attr("aria-label").trim();
            }
            if (text.isEmpty()) {
                return "";
            }
            // a label holding a rendered image keeps its brackets so the image
            // stays valid Markdown; a plain-text label escapes them so the link
            // cannot end early
            String label = keepImages && a.selectFirst("img") != null
                    ? text : text.replace("[", "\\[").replace("]", "\\]");
            // Only links whose scheme is kept are mapped, and the mapped value still passes
            // through target.
            return "[" + label + "](" + target(linkMap.apply(href)) + ")";
        }

        /** An image renders only with alt text and an http(s) source. */
        private String image(Element img) {
            String alt = img.attr("alt").trim();
            String src = img.absUrl("src");
            // a placeholder source: lazy loading keeps the real one under a data-* key
            if (!hasScheme(src, IMAGE_SCHEMES)) {
                // data-src is preferred over data-lazy-src; a missing attribute resolves to "" and
                // fails the check below.
                src = img.hasAttr("data-src") ? img.absUrl("data-src") : img.absUrl("data-lazy-src");
            }
            if (alt.isEmpty() || !hasScheme(src, IMAGE_SCHEMES)) {
                return "";
            }
            return "![" + alt.replace("[", "\\[").replace("]", "\\]") + "](" + target(src) + ")";
        }

        private static boolean hasScheme(String url, Set<String> schemes) {
            int colon = url.indexOf(':');
            // No colon, or one in first position, means no scheme.
            return colon > 0 && schemes.contains(url.substring(0, colon).toLowerCase(Locale.ROOT));
        }

        /**
         * A Markdown link destination may not contain whitespace, and a bare
         * ')' or '(' ends it: these, and angle brackets, are percent-encoded;
         * control characters are dropped.
         */
        private static String target(String url) {
            StringBuilder sb = new StringBuilder(url.length());
            for (int i = 0; i < url.length(); i++) {
                char c = url.charAt(i);
                switch (c) {
                    case '<' -> sb.append("%3C");
                    case '>' -> sb.append("%3E");
                    case '(' -> sb.append("%28");
                    case ')' -> sb.append("%29");
                    default -> {
                        // Whitespace is tested before control characters, so a newline or tab
                        // becomes "%20" rather than vanishing.
                        if (Character.isWhitespace(c)) {
                            sb.append("%20");
                        } else if (!Character.isISOControl(c)) {
                            sb.append(c);
                        }
                    }
                }
            }
            return sb.toString();
        }

        /** Joins the non-empty lines of a text, stripped, with single spaces. */
        private static String oneLine(String text) {
            StringBuilder sb = new StringBuilder(text.length());
            for (String line : text.split("\n", -1)) {
                String l = line.strip();
                if (!l.isEmpty()) {
                    if (!sb.isEmpty()) {
                        sb.append(' ');
                    }
                    sb.append(l);
                }
            }
            return sb.toString();
        }

        /** Markup must hug what it wraps: spaces adjacent to the text would
         *  render the mark literally, so they move outside it. */
        private static String wrap(String text, String mark) {
            String t = text.strip();
            if (t.isEmpty()) {
                // Whitespace-only text comes back as it is, so no empty "****" is produced.
                return text;
            }
            // Only one plain space moves outside each mark: " bold " with "**" gives " **bold** ".
            String lead = text.startsWith(" ") ? " " : "";
            String trail = text.endsWith(" ") ? " " : "";
            return lead + mark + t + mark + trail;
        }

        /**
         * Join the inline pieces of ONE block: no-break spaces become spaces,
         * horizontal whitespace collapses, lines are trimmed and empty ones dropped.
         */
        private static String tidy(String text) {
            StringBuilder sb = new StringBuilder();
            // No-break spaces are replaced first because the SPACES class does not include them.
            for (String line : text.replace('\u00A0', ' ').split("\n", -1)) {
                String l = SPACES.matcher(line).replaceAll(" ").trim();
                if (!l.isEmpty()) {
                    if (!sb.isEmpty()) {
                        sb.append('\n');
                    }
                    sb.append(l);
                }
            }
            return sb.toString();
        }
    }
}
