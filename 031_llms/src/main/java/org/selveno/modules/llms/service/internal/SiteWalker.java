package org.selveno.modules.llms.service.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;

/** Derives the {@code llms.txt} tree from a site's navigation and, optionally, its content. */
public final class SiteWalker {

    /** The page node type. */
    private static final String PAGE = "jnt:page";
    /** The content folder node type. */
    private static final String CONTENT_FOLDER = "jnt:contentFolder";
    /** The resource type of listed content when no included type is configured. */
    public static final String MAIN_RESOURCE = "jmix:mainResource";
    /** A menu heading holding no page of its own. */
    private static final String MENU_GROUP = "jnt:navMenuText";
    /** The mixin of pages excluded from indexing. */
    public static final String NO_INDEX = "jseomix:noIndex";

    /** Types excluded when the configuration names none. */
    public static final String DEFAULT_EXCLUDED = NO_INDEX + ", jcmix:hidePage, jacademix:hidePage";

    /** The property read for the description of a page or content node. */
    private static final String DESCRIPTION = "jcr:description";

    /** How many batches the finder is asked for, per included type. */
    private static final int MAX_CONTENT_BATCHES = 10;

    /** A published resource: the title shown, the URL listed, the summary, and where it is served. */
    public record Page(String title, String url, String description, String renderPath) {
    }

    /** A group of published resources sharing one level of the hierarchy, listed in menu order. */
    public record Section(String title, List<Page> pages) {
    }

    /** The title and summary of the walked root, its sections, and whether a limit cut the tree. */
    public record Walk(String siteTitle, String summary, List<Section> sections, boolean truncated) {

        /** Every published resource, in listed order. */
        public List<Page> pages() {
            // A new list is built on every call, so changes to it do not reach the sections.
            List<Page> out = new ArrayList<>();
            sections.forEach(section -> out.addAll(section.pages()));
            return out;
        }
    }

    /** The URL of a node, or {@code null} to drop it from the file. */
    @FunctionalInterface
    public interface UrlResolver {
        String urlOf(JCRNodeWrapper page) throws RepositoryException;
    }

    /** Finds nodes of one included resource type below a root, paged. */
    @FunctionalInterface
    public interface ContentFinder {
        List<JCRNodeWrapper> find(
                JCRNodeWrapper root, String resourceType, int offset, int limit) throws RepositoryException;
    }

    /** A resource type name as the generation layer names it in its configuration. */
    private static final java.util.regex.Pattern TYPE_NAME =
            java.util.regex.Pattern.compile("^[A-Za-z]\\w*:[A-Za-z][\\w.-]*$");

    /** The longest description kept; a longer one is cut and ends with an ellipsis. */
    private static final int MAX_DESCRIPTION = 300;

    /** How many characters of a description are read before it is flattened. */
    private static final int MAX_DESCRIPTION_SOURCE = 4000;

    /** How many menu groups may stack before the pages below them are dropped instead of listed. */
    private static final int MAX_GROUP_DEPTH = 5;

    private static final java.util.regex.Pattern WHITE_SPACE = java.util.regex.Pattern.compile("\\s+");
    private static final java.util.regex.Pattern TAG = java.util.regex.Pattern.compile("<[^<>]*>");

    /** A child page and the pages found beneath it. */
    private record Group(JCRNodeWrapper page, List<JCRNodeWrapper> below) {
    }

    private final Locale locale;
    private final UrlResolver urls;
    private final int maxDepth;
    private final int maxPages;
    private final Set<String> excluded;
    private final Set<String> excludedTrees;
    private final Set<String> included;
    private final int maxContents;
    private final ContentFinder finder;

    /** The resources accounted against {@code maxPages}, so every walked tree shares one budget. */
    private int listed;

    private boolean truncated;

    /** The pages chosen before any URL is resolved, so the budget follows the indexable pages. */
    private Set<String> admitted;

    /** Whether the choice stopped with a listable page still left out. */
    private boolean cut;

    /** The deepest tree level at which a page was admitted. */
    private int reach;

    /** A walker with the default exclusions and no content listing. */
    public SiteWalker(Locale locale, UrlResolver urls, int maxDepth, int maxPages) {
        this(locale, urls, maxDepth, maxPages, typeNames(DEFAULT_EXCLUDED), Set.of());
    }

    public SiteWalker(Locale locale, UrlResolver urls, int maxDepth, int maxPages,
                      Set<String> excluded, Set<String> excludedTrees) {
        this(locale, urls, maxDepth, maxPages, excluded, excludedTrees, Set.of(), 0, null);
    }

    /**
     * The full walker: pages, then content of the included resource types found through the
     * finder below the walked root.
     */
    public SiteWalker(Locale locale, UrlResolver urls, int maxDepth, int maxPages,
                      Set<String> excluded, Set<String> excludedTrees,
                      Set<String> included, int maxContents, ContentFinder finder) {
        this.locale = locale;
        this.urls = urls;
        // Depth and page limits are raised to at least 1. A content limit of 0, or no finder,
        // turns content listing off.
        this.maxDepth = Math.max(1, maxDepth);
        this.maxPages = Math.max(1, maxPages);
        // Set.copyOf rejects null sets and null elements.
        this.excluded = Set.copyOf(excluded);
        this.excludedTrees = Set.copyOf(excludedTrees);
        this.included = Set.copyOf(included);
        this.maxContents = Math.max(0, maxContents);
        this.finder = finder;
    }

    /**
     * The resource type names among a comma- or space-separated configuration, each checked
     * against {@code namespace:localName}; anything else is skipped.
     */
    public static java.util.Set<String> typeNames(String configured) {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        if (configured == null) return names;
        // A leading separator yields an empty first token, which fails the pattern and is dropped.
        // For example, ", jmix:a  jmix:b" gives jmix:a and jmix:b.
        for (String name : configured.split("[,\\s]+")) {
            if (TYPE_NAME.matcher(name).matches()) {
                names.add(name);
            }
        }
        return names;
    }

    /** Whether the node has any of the given types, tolerating unknown ones. */
    private static boolean hasAny(JCRNodeWrapper node, java.util.Set<String> types) {
        for (String type : types) {
            try {
                if (node.isNodeType(type)) return true;
            } catch (RepositoryException ignored) {
                // Not a known type: nothing to match by it.
            }
        }
        return false;
    }

    /** Walks the listed, published pages of a site, depth first in menu order. */
    public Walk walk(JCRSiteNode site) throws RepositoryException {
        List<Section> sections = new ArrayList<>();
        List<JCRNodeWrapper> top = new ArrayList<>();
        for (JCRNodeWrapper child : site.getNodes()) {
            // Only pages and menu groups start the walk. Other top-level nodes are not walked at
            // all.
            if (!hasAny(child, excludedTrees) && (isPage(child) || isGroup(child))) {
                top.add(child);
            }
        }
        // The home page is found before choosing so it can head the file. Other top-level nodes
        // follow as separate sections.
        JCRNodeWrapper home = home(top);
        // The pages to list are chosen before any URL is resolved.
        choose(top);
        if (home != null) {
            below(sections, home);
        }
        for (JCRNodeWrapper other : top) {
            if (truncated) break;
            if (home == null || !other.getPath().equals(home.getPath())) {
                beside(sections, other);
            }
        }
        contents(sections, site);
        // The site summary comes from "j:description", while pages and content use
        // "jcr:description".
        return new Walk(title(site), oneLine(property(site, "j:description")), sections, truncated || cut);
    }

    /** Lists one top-level page or group and its descent in a section of its own. */
    private void beside(List<Section> sections, JCRNodeWrapper node) throws RepositoryException {
        List<Page> pages = new ArrayList<>();
        if (isPage(node)) {
            add(pages, node);
        }
        // A top-level node is level 0 when choosing, so its descent starts at level 1.
        descend(pages, pagesBelow(node), 1);
        section(sections, title(node), pages);
    }

    /** Walks one section page and the pages it nests, the root of the file being that page. */
    public Walk walkSection(JCRNodeWrapper sectionPage) throws RepositoryException {
        List<Section> sections = new ArrayList<>();
        choose(List.of(sectionPage));
        below(sections, sectionPage);
        contents(sections, sectionPage);
        return new Walk(title(sectionPage), oneLine(property(sectionPage, DESCRIPTION)),
                sections, truncated || cut);
    }

    /**
     * Selects which pages the file lists before any URL is resolved, breadth first, up to
     * {@code maxPages} listable pages and {@code maxDepth} levels.
     */
    private void choose(List<JCRNodeWrapper> start) throws RepositoryException {
        Set<String> chosen = new java.util.HashSet<>();
        List<JCRNodeWrapper> level = start;
        int depth = 0;
        // Levels are counted in pages, not nodes: pagesBelow crosses menu groups, so a group never
        // uses up a level. The start list is level 0.
        while (depth <= maxDepth && !level.isEmpty() && !cut) {
            admit(chosen, level, depth);
            List<JCRNodeWrapper> next = new ArrayList<>();
            // Once the budget is spent, descending further has no effect.
            if (!cut && depth < maxDepth) {
                for (JCRNodeWrapper node : level) {
                    next.addAll(pagesBelow(node));
                }
            }
            level = next;
            depth++;
        }
        admitted = chosen;
    }

    private void admit(Set<String> chosen, List<JCRNodeWrapper> level, int depth) throws RepositoryException {
        for (JCRNodeWrapper node : level) {
            if (!isPage(node) || !listable(node)) continue;
            // The cut flag is raised only when a further listable page exists, so exactly maxPages
            // listable pages leaves it false.
            if (chosen.size() >= maxPages) {
                cut = true;
                return;
            }
            chosen.add(node.getPath());
            // The descent goes no deeper than the last level a page was admitted at.
            reach = depth;
        }
    }

    /**
     * The root heads the file together with its children that have no pages below them; every
     * child with pages below it becomes a section of its own, listing itself and its descent.
     */
    private void below(List<Section> sections, JCRNodeWrapper root) throws RepositoryException {
        List<Page> main = new ArrayList<>();
        add(main, root);
        List<Group> grouped = new ArrayList<>();
        for (JCRNodeWrapper child : pagesBelow(root)) {
            if (truncated) break;
            List<JCRNodeWrapper> below = pagesBelow(child);
            // A child without sub-pages joins the root's section. A child with sub-pages gets its
            // own section even if the child itself is not listable.
            if (below.isEmpty()) {
                add(main, child);
            } else {
                grouped.add(new Group(child, below));
            }
        }
        section(sections, title(root), main);
        for (Group group : grouped) {
            if (truncated) return;
            List<Page> pages = new ArrayList<>();
            add(pages, group.page());
            // The group page sits at level 1 below the root, so its descent starts at level 2,
            // matching the levels used while choosing.
            descend(pages, group.below(), 2);
            section(sections, title(group.page()), pages);
        }
    }

    /** Lists a level's pages and descends beneath each, down to the depth reached when choosing. */
    private void descend(List<Page> pages, List<JCRNodeWrapper> children, int depth)
            throws RepositoryException {
        // Pages deeper than reach were never admitted. With maxPages 10 filled at level 1, reach
        // is 1 and a call at depth 2 returns at once.
        if (depth > maxDepth || depth > reach || truncated) return;
        for (JCRNodeWrapper child : children) {
            if (truncated) return;
            add(pages, child);
            // Children are fetched only when the next level could still list something.
            if (depth < maxDepth && depth < reach) {
                descend(pages, pagesBelow(child), depth + 1);
            }
        }
    }

    /**
     * The pages nested below a node in editorial order, crossing menu groups between a page and
     * its sub-pages without listing the groups themselves. Resolution (URL, title) stays at the
     * {@link #add} call.
     */
    private List<JCRNodeWrapper> pagesBelow(JCRNodeWrapper parent) throws RepositoryException {
        List<JCRNodeWrapper> out = new ArrayList<>();
        collect(out, parent, 0);
        return out;
    }

    /** Walks through menu groups up to {@link #MAX_GROUP_DEPTH} nested levels. */
    private void collect(List<JCRNodeWrapper> out, JCRNodeWrapper parent, int groupDepth)
            throws RepositoryException {
        for (JCRNodeWrapper child : parent.getNodes()) {
            // An excluded-tree node is skipped together with everything below it.
            if (hasAny(child, excludedTrees)) continue;
            if (isPage(child)) {
                out.add(child);
            } else if (isGroup(child) && groupDepth < MAX_GROUP_DEPTH) {
                collect(out, child, groupDepth + 1);
            }
        }
    }

    /** Lists a page when it is listable, admitted, within the budget, and given a URL. */
    private void add(List<Page> pages, JCRNodeWrapper page) throws RepositoryException {
        if (!listable(page)) return;
        // Once pages are chosen, only the admitted ones are listed.
        if (admitted != null && !admitted.contains(page.getPath())) return;
        // This budget counts only pages given a URL. A page dropped for lacking one does not use a
        // place here.
        if (listed >= maxPages) {
            truncated = true;
            return;
        }
        String url = urls.urlOf(page);
        // An empty URL drops the page just as null does.
        if (url == null || url.isEmpty()) return;
        listed++;
        // The listed URL comes from the resolver, while the render path is the node's own URL.
        pages.add(new Page(title(page), url, oneLine(property(page, DESCRIPTION)), page.getUrl()));
    }

    /**
     * Lists content of the included resource types found below the root, filed in sections under
     * the node holding it: its nearest page or content folder, or the root itself.
     */
    private void contents(List<Section> sections, JCRNodeWrapper root) throws RepositoryException {
        if (finder == null || maxContents == 0) return;
        Map<String, Section> byHolder = new LinkedHashMap<>();
        Set<String> seen = new java.util.HashSet<>();
        // Each request asks for twice the content budget plus 20, because many found nodes are
        // dropped (pages, other types, unlistable, duplicates). With maxContents 50 a batch is
        // 120, so one type reads at most 10 × 120 = 1200 nodes.
        int batch = maxContents * 2 + 20;
        for (String type : included.isEmpty() ? Set.of(MAIN_RESOURCE) : included) {
            // The seen set is shared across types, so an early type can fill the whole content
            // budget and leave later types unread.
            for (int round = 0; round < MAX_CONTENT_BATCHES && seen.size() < maxContents; round++) {
                List<JCRNodeWrapper> found = finder.find(root, type, round * batch, batch);
                contents(byHolder, seen, found, root);
                // A batch shorter than requested means the finder has nothing further for this
                // type.
                if (found.size() < batch) break;
            }
        }
        // Content sections follow all page sections, in the order their holders were first met. A
        // holder that is also a listed page gets a separate section.
        sections.addAll(byHolder.values());
    }

    private void contents(Map<String, Section> byHolder, Set<String> seen,
                          List<JCRNodeWrapper> found, JCRNodeWrapper root) {
        for (JCRNodeWrapper node : found) {
            // Truncation is flagged as soon as one more candidate arrives after the budget is
            // full, whether or not that candidate would have been listed.
            if (seen.size() >= maxContents) {
                truncated = true;
                return;
            }
            content(byHolder, seen, node, root);
        }
    }

    /**
     * Files one content node under the section of its holder. Every outcome short of a URL is a
     * silent omission, never a failure.
     */
    private void content(Map<String, Section> byHolder, Set<String> seen, JCRNodeWrapper node,
                         JCRNodeWrapper root) {
        try {
            // A node found again through another type or round is listed once. A node skipped for
            // any other reason is not remembered, so it is checked again if found again.
            if (seen.contains(node.getPath())) return;
            // Pages are listed by the page walk; only main resources are listed as content.
            if (isPage(node) || !node.isNodeType(MAIN_RESOURCE)) return;
            if (!listableContent(node)) return;
            // Below an excluded tree the content stays unlisted.
            if (isBelowExcludedTree(node, root)) return;
            String url = urls.urlOf(node);
            if (url == null || url.isEmpty()) return;
            JCRNodeWrapper holder = holder(node, root);
            Section section = byHolder.get(holder.getPath());
            if (section == null) {
                section = new Section(title(holder), new ArrayList<>());
                byHolder.put(holder.getPath(), section);
            }
            // Content counts against maxContents, not against the page budget.
            section.pages().add(new Page(title(node), url,
                    oneLine(property(node, DESCRIPTION)), node.getUrl()));
            // Only content actually listed is counted, so maxContents bounds listed entries, not
            // nodes read.
            seen.add(node.getPath());
        } catch (RepositoryException ignored) {
            // Skipping one resource must not fail the file.
        }
    }

    /**
     * The node a resource is filed under — its nearest page, or the folder holding it — with
     * the root as the last resort.
     */
    private static JCRNodeWrapper holder(JCRNodeWrapper node, JCRNodeWrapper root)
            throws RepositoryException {
        JCRNodeWrapper above = node.getParent();
        // The climb stops at the root by path or by depth, so a node directly under the root is
        // filed under the root.
        while (!above.getPath().equals(root.getPath())
                && above.getDepth() > root.getDepth()
                && !above.isNodeType(PAGE)
                && !above.isNodeType(CONTENT_FOLDER)) {
            above = above.getParent();
        }
        return above;
    }

    /** Whether a node sits below an excluded tree between it and the root. */
    private boolean isBelowExcludedTree(JCRNodeWrapper node, JCRNodeWrapper root)
            throws RepositoryException {
        if (excludedTrees.isEmpty()) return false;
        JCRNodeWrapper above = node.getParent();
        // Only ancestors strictly between the node and the root are checked. The node itself is
        // judged by the excluded types in listableContent.
        while (above.getDepth() > root.getDepth()) {
            if (hasAny(above, excludedTrees)) return true;
            above = above.getParent();
        }
        return false;
    }

    /**
     * Listability of content: not excluded, of an included type, available in the language
     * (or not translated at all), and not flagged invalid for it.
     */
    private boolean listableContent(JCRNodeWrapper node) throws RepositoryException {
        if (hasAny(node, excluded)) return false;
        if (!marked(node)) return false;
        // Content with no translations at all counts as available in every language. Pages, by
        // contrast, always need the language.
        if (!node.getExistingLocales().isEmpty() && !node.hasI18N(locale)) return false;
        return validIn(node);
    }

    /** Whether the node answers one of the opted-in resource types. */
    private boolean marked(JCRNodeWrapper node) {
        return included.isEmpty() || hasAny(node, included);
    }

    /** Pages the site flags as not listed, excluded by resource type, or lacking the language. */
    private boolean listable(JCRNodeWrapper page) throws RepositoryException {
        if (hasAny(page, excluded)) return false;
        // The inclusion list gates pages as well as content.
        if (!marked(page)) return false;
        if (bool(page, "j:hideFromNavigationMenu")) return false;
        if (!page.hasI18N(locale)) return false;
        return validIn(page);
    }

    /** Pages flagged invalid in the walker's language are dropped from this file only. */
    private boolean validIn(JCRNodeWrapper page) throws RepositoryException {
        if (page.hasProperty("j:invalidLanguages")) {
            for (Value value : page.getProperty("j:invalidLanguages").getValues()) {
                // The stored values are compared with Locale.toString(), for example "fr" or
                // "en_US".
                if (locale.toString().equals(value.getString())) return false;
            }
        }
        return true;
    }

    private static void section(List<Section> sections, String title, List<Page> pages) {
        if (!pages.isEmpty()) {
            sections.add(new Section(title, pages));
        }
    }

    /** Selveno's home page property, falling back on the conventional name. */
    private static JCRNodeWrapper home(List<JCRNodeWrapper> top) throws RepositoryException {
        JCRNodeWrapper named = null;
        for (JCRNodeWrapper child : top) {
            if (!isPage(child)) continue;
            if (bool(child, "j:isHomePage")) return child;
            if ("home".equals(child.getName())) named = child;
        }
        return named;
    }

    private static boolean isPage(JCRNodeWrapper node) throws RepositoryException {
        return node.isNodeType(PAGE);
    }

    private static boolean isGroup(JCRNodeWrapper node) throws RepositoryException {
        return node.isNodeType(MENU_GROUP);
    }

    private static boolean bool(JCRNodeWrapper node, String name) throws RepositoryException {
        return node.hasProperty(name) && node.getProperty(name).getBoolean();
    }

    private static String property(JCRNodeWrapper node, String name) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getString() : null;
    }

    /** Title from "jcr:title", falling back on "j:title", then on the node name. */
    static String title(JCRNodeWrapper node) throws RepositoryException {
        for (String name : new String[] {"jcr:title", "j:title"}) {
            var value = node.hasProperty(name) ? node.getProperty(name) : null;
            String title = value != null ? value.getString() : null;
            if (title != null && !title.isBlank()) {
                // Runs of whitespace, including line breaks, become one space.
                return WHITE_SPACE.matcher(title).replaceAll(" ").trim();
            }
        }
        // A node name falls back to a readable title, for example "about-us_page" becomes "About
        // us page". An empty name stays empty.
        String name = node.getName().replace('-', ' ').replace('_', ' ').trim();
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

    /**
     * A description made safe to embed in a Markdown list: tags removed, a single line, cut at
     * {@link #MAX_DESCRIPTION} characters; {@code null} when nothing is left.
     */
    public static String oneLine(String text) {
        if (text == null) return null;
        // The input is capped before the regex work, so a very long property costs at most 4000
        // characters of processing.
        String source = text.length() <= MAX_DESCRIPTION_SOURCE ? text : text.substring(0, MAX_DESCRIPTION_SOURCE);
        // Tags become spaces rather than nothing, so "a<br>b" reads "a b". A lone "<" without a
        // closing ">" is kept.
        String out = WHITE_SPACE.matcher(TAG.matcher(source).replaceAll(" ")).replaceAll(" ").trim();
        if (out.isEmpty()) return null;
        // The cut text is trimmed before the ellipsis, so the result is at most 301 characters.
        return out.length() <= MAX_DESCRIPTION ? out : out.substring(0, MAX_DESCRIPTION).trim() + "\u2026";
    }
}
