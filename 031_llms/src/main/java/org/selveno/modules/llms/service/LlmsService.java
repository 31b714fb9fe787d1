package org.selveno.modules.llms.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.selveno.bin.Selveno;
import org.selveno.modules.llms.service.internal.HtmlToMarkdown;
import org.selveno.modules.llms.service.internal.PageFetcher;
import org.selveno.modules.llms.service.internal.PublicUrls;
import org.selveno.modules.llms.service.internal.SectionFile;
import org.selveno.modules.llms.service.internal.SiteWalker;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.modulemanager.spi.Config;
import org.selveno.services.modulemanager.spi.ConfigService;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates, stores, and reads the description files of a site.
 *
 * <p>The files live on the site node itself, in the {@code jmix:llms}
 * properties, and are published with the site.</p>
 */
@Component(service = LlmsService.class, configurationPid = "org.selveno.modules.llms", immediate = true)
@Designate(ocd = LlmsConfig.class)
public class LlmsService {

    /** The property that holds the site key in each settings' file. */
    private static final String SITE_KEY_PROPERTY = "siteKey";

    /**
     * Ends with a slash, so appending a key gives a node path and, with another slash, a prefix
     * below it.
     */
    private static final String SITES = "/sites/";

    /** The type of a content page. */
    private static final String PAGE_TYPE = "jnt:page";

    /** The mixin of a site that carries the files, and its three properties. */
    public static final String MIXIN = "jmix:llms";
    public static final String LLMS = "j:llms";
    public static final String LLMS_FULL = "j:llmsFull";
    public static final String BASE_URL = "j:llmsBaseUrl";

    private static final Logger LOGGER = LoggerFactory.getLogger(LlmsService.class);

    /** The placeholder an operator sees before writing the listing. */
    static final String PLACEHOLDER = "# Title";

    /** A visitor without an account only sees what is published live. */
    static final String NOT_PUBLIC = "A visitor without an account cannot read this page in "
            + "this language: it is not published, or it is not open to visitors. Its files would "
            + "list nothing. Publish the page, or pick another section.";

    private static final String BUSY = "Too many generations are running, try again in a moment";

    /** The scopes whose llms-full.txt is being built right now, by site key or section path. */
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    /** Bounds on simultaneous generations. */
    private final Semaphore fullSlots = new Semaphore(2);

    /**
     * Up to four walks for the minimal file at once. The full file uses its own two slots.
     */
    private final Semaphore walkSlots = new Semaphore(4);

    /**
     * Empty until the first activation, so full generation relies on activate having run.
     */
    private final AtomicReference<Limits> limits = new AtomicReference<>();

    /** Whether a page renders as Markdown when one is asked for it. */
    private volatile boolean servePageMarkdown = true;

    /** Whether the files are advertised to machines. */
    private volatile boolean discoveryLinks = true;

    /** The module-wide settings, the foundation under every site. */
    private final AtomicReference<SiteSettings> defaults = new AtomicReference<>(new SiteSettings(
            10, 200, 100,
            SiteWalker.typeNames("jseomix:noIndex, jcmix:hidePage, jacademix:hidePage"),
            Set.of(), Set.of(), false, false));

    /** The heading above the llms.txt files of the sections. */
    static final String SECTION_FILES_HEADING = "llms.txt";

    /** The menu group type, whose pages count as sub-pages. */
    private static final String MENU_GROUP = "jnt:navMenuText";

    /** How deep a group may be, to keep a malformed tree from running away. */
    private static final int MAX_GROUP_DEPTH = 5;

    /** How many file names are tried before giving up when writing the file of a site. */
    private static final int OWN_CONFIG_ATTEMPTS = 5;

    /** The configuration the files are read from and written to. */
    private static final String SITE_PID = "org.selveno.modules.llms.site";

    private final AtomicReference<ConfigService> configService = new AtomicReference<>();

    /** The per-site files, as the declarative services report the configurations. */
    private final List<SiteOverride> overrides = new CopyOnWriteArrayList<>();

    /** The generations that run in the background, by id. */
    private final Map<String, GenerationJob> jobs = new ConcurrentHashMap<>();

    private static final long JOB_LIFETIME_NANOS = TimeUnit.MINUTES.toNanos(15);

    /** The most sections listed or queried at once. */
    private static final int MAX_SECTIONS = 100;

    /**
     * The pool grows without bound, but each task holds one of the two full slots, so at most two
     * run at once. Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService jobRunner = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "llms-generation");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Whether a file of a site is served and whether it matches the saved one.
     *
     * @param served  false when no non-blank file is published
     * @param current false when the live version differs from the saved one
     */
    public record FileStatus(boolean served, boolean current) {
    }

    /**
     * The rules that decide what the files of a site contain.
     */
    public record Rules(List<String> excludedTypes, List<String> excludedTreeTypes,
                        int maxPages, int maxDepth, boolean keepImages,
                        List<String> includedTypes, int maxMainResources) {
    }

    /**
     * A branch of a site that can be set apart with properties of its own.
     *
     * @param hasFiles false when the page does not carry the mixin yet
     */
    public record SectionRef(String path, String title, boolean hasFiles) {
    }

    /**
     * The publication state of the files of a site.
     *
     * @param llms     the minimal file
     * @param llmsFull the complete file
     */
    public record Status(FileStatus llms, FileStatus llmsFull) {
    }

    /**
     * The observable progress of a generation.
     */
    public interface Progress {

        /** Called, sequentially, once the list of pages is known. */
        void started(List<SiteWalker.Page> pages);

        /**
         * Called once a page is settled. Concurrent, and cheap.
         */
        void page(int index, GenerationJob.PageState state);
    }

    /**
     * Used by the synchronous full generation, which reports no progress.
     */
    private static final Progress NO_PROGRESS = new Progress() {
        public void started(List<SiteWalker.Page> pages) {
        }

        public void page(int index, GenerationJob.PageState state) {
        }
    };

    /** The limits that can cut a file short. */
    public static final String CUT_BY_PAGES = "pages";
    public static final String CUT_BY_SIZE = "size";
    public static final String CUT_BY_TIME = "time";

    /**
     * A generated file, with what could not be put in it.
     *
     * @param pages       the resources listed in this file
     * @param failedPages the URLs that could not be rendered or fetched
     * @param truncated   whether the site holds more than was put in the file
     * @param cutBy       what stopped the file, or null when it did not
     * @param skipped     resources found but not put in, for the limit hit
     */
    public record Generation(String content, int pages, List<String> failedPages,
                             boolean truncated, String cutBy, int skipped) {

        Generation(String content, int pages, List<String> failedPages, boolean truncated) {
            // Truncation here always means the page limit, with no count of skipped resources.
            this(content, pages, failedPages, truncated, truncated ? CUT_BY_PAGES : null, 0);
        }
    }

    @Activate
    @Modified
    public void activate(LlmsConfig config) {
        if (Limits.isRejected(config.renderBaseUrl())) {
            LOGGER.warn("renderBaseUrl is not a scheme, a host and an optional port: ignored,"
                    + " pages are rendered on 127.0.0.1");
        }
        // Limits.of is built from the same config whose render base was just checked.
        Limits configured = Limits.of(config);
        limits.set(configured);
        servePageMarkdown = config.servePageMarkdown();
        discoveryLinks = config.discoveryLinks();
        // Replaced as a whole on each change of the configuration, so the settings of every site
        // follow at once.
        defaults.set(SiteSettings.of(configured, config));
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    public void addSiteOverride(SiteOverride override) {
        // Bindings and unbindings can happen at any time. The copy-on-write list lets overrideOf
        // iterate while one happens.
        overrides.add(override);
    }

    public void removeSiteOverride(SiteOverride override) {
        overrides.remove(override);
    }

    @Reference
    public void setConfigService(ConfigService service) {
        configService.set(service);
    }

    /**
     * A setting as the settings panel shows it, with where it stands.
     *
     * @param inherited the module-wide value it acts as, when the field is empty
     * @param error     the rule that refused the value, or null
     * @param detail    the details of the refusal, or null
     */
    public record Setting(String key,
                          String kind,
                          String value,
                          String inherited,
                          int min,
                          int max,
                          String error,
                          String detail) {
    }

    /** The settings of a site, as they stand in its file, in definition order. */
    public List<Setting> siteSettings(String siteKey) {
        SiteOverride own = overrideOf(siteKey);
        Map<String, Object> site = own == null ? Map.of() : own.properties();
        Map<String, String> values = new HashMap<>();
        for (SiteSettings.Definition definition : SiteSettings.DEFINITIONS) {
            Object value = site.get(definition.key());
            // A key missing from the file shows as an empty field, so the panel shows the
            // inherited value.
            values.put(definition.key(), value == null ? "" : String.valueOf(value).trim());
        }
        return settingsOf(values, Map.of());
    }

    private List<Setting> settingsOf(Map<String, String> values,
                                     Map<String, SiteSettings.Refusal> refused) {
        SiteSettings module = defaults.get();
        List<Setting> out = new ArrayList<>();
        for (SiteSettings.Definition d : SiteSettings.DEFINITIONS) {
            SiteSettings.Refusal refusal = refused.get(d.key());
            String value = values.get(d.key());
            // Every definition yields one setting, in definition order. A value missing from the
            // map shows as "".
            out.add(new Setting(d.key(), d.kind().name(),
                    value == null ? "" : value.trim(), module.textOf(d.key()), d.min(), d.max(),
                    refusal == null ? null : refusal.code(),
                    refusal == null ? null : refusal.detail()));
        }
        return out;
    }

    /**
     * Writes the settings of a site into its own configuration file, key by
     * key; the entries that are not settings are left alone. An empty field is
     * removed from the file, and a file reduced to its site key is deleted.
     * Refused values are returned with their refusals and nothing is written.
     *
     * @throws IOException when a file cannot be written
     */
    public List<Setting> saveSiteSettings(String siteKey,
                                           Map<String, String> values) throws IOException {
        NodeTypeRegistry registry = NodeTypeRegistry.getInstance();
        // Type names are checked against the node types known at the moment of the save.
        Map<String, SiteSettings.Refusal> refused = SiteSettings.check(values, registry::hasNodeType);
        // A refused save returns the values as entered, with their refusals, and touches no file.
        if (!refused.isEmpty()) {
            return settingsOf(values, refused);
        }
        // A site with no file yet writes under its site key as the name.
        String identifier = siteKey;
        SiteOverride own = overrideOf(siteKey);
        if (own != null) {
            identifier = own.identifier();
            if (identifier == null) {
                throw new IllegalStateException("The configuration of this site was not made from a named file");
            }
        }
        Config config = ownConfig(siteKey, identifier);
        Map<String, String> stored = config.getRawProperties();
        Map<String, String> written = new HashMap<>();
        for (SiteSettings.Definition d : SiteSettings.DEFINITIONS) {
            String value = SiteSettings.written(d, values.get(d.key()));
            written.put(d.key(), value);
            if (value.isEmpty()) {
                stored.remove(d.key());
            } else {
                stored.put(d.key(), value);
            }
        }
        // allMatch is true on an empty map, so a file with no entries left, or only its site key,
        // is deleted.
        if (stored.keySet().stream().allMatch((String key) -> SITE_KEY_PROPERTY.equals(key))) {
            configService.get().deleteConfig(config);
        } else {
            // The site key is written back so ownConfig can tell whose file this is on the next
            // save.
            stored.put(SITE_KEY_PROPERTY, siteKey);
            configService.get().storeConfig(config);
        }
        return settingsOf(written, Map.of());
    }

    /**
     * The configuration file to write for the site: the given one, or the next
     * free name when another site owns it.
     */
    private Config ownConfig(String siteKey, String identifier) throws IOException {
        String candidate = identifier;
        for (int attempt = 0; attempt < OWN_CONFIG_ATTEMPTS; attempt++) {
            // Tries the given name, then siteKey-2 to siteKey-5: five names in all. For "acme"
            // these are the identifier, "acme-2", "acme-3", "acme-4", "acme-5".
            Config config = configService.get().getConfig(SITE_PID, candidate);
            String owner = config.getRawProperties().get(SITE_KEY_PROPERTY);
            // A file with no owner, a blank one, or this site's key, trimmed, can be taken.
            if (owner == null || owner.isBlank() || owner.trim().equals(siteKey)) {
                return config;
            }
            candidate = siteKey + "-" + (attempt + 2);
        }
        throw new IllegalStateException(
                "The configuration of this site could not be written: its file names are taken");
    }

    /**
     * The file that serves the site: among the ones of a same site, the first
     * by identifier.
     */
    private SiteOverride overrideOf(String siteKey) {
        SiteOverride first = null;
        for (SiteOverride override : overrides) {
            // A null identifier is compared as the text "null". Among several files of one site
            // the smallest identifier wins, whatever order the bindings came in.
            if (override.siteKey().equals(siteKey)
                    && (first == null
                    || String.valueOf(override.identifier())
                    .compareTo(String.valueOf(first.identifier())) < 0)) {
                first = override;
            }
        }
        return first;
    }

    private SiteSettings settingsOf(String siteKey) {
        SiteOverride override = overrideOf(siteKey);
        SiteSettings module = defaults.get();
        // Site properties are laid over the module-wide settings. Without a file of its own the
        // site gets the defaults unchanged.
        return override == null ? module : module.with(override.properties());
    }

    /**
     * The main resources of one type under a node, newest first, one page of results.
     * The type is known to exist: it is checked before a query is built on it.
     */
    private static List<JCRNodeWrapper> mainResources(JCRNodeWrapper root, String type,
                                                      int offset, int limit)
            throws RepositoryException {
        // The type is spliced into the query text between brackets. It is only used once the
        // registry knows it and it parses as a type name, otherwise the result is empty.
        if (!NodeTypeRegistry.getInstance().hasNodeType(type)
                || SiteWalker.typeNames(type).isEmpty()) {
            return List.of();
        }
        Query query = root.getSession().getWorkspace().getQueryManager().createQuery(
                "SELECT * FROM [" + type + "] AS n WHERE ISDESCENDANTNODE(n, '"
                        + root.getPath().replace("'", "''") + "') ORDER BY n.[jcr:lastModified] DESC",
                "JCR-SQL2");
        query.setOffset(offset);
        query.setLimit(limit);
        List<JCRNodeWrapper> out = new ArrayList<>();
        NodeIterator found = query.execute().getNodes();
        while (found.hasNext()) {
            // Nodes that are not wrappers are skipped rather than cast.
            if (found.nextNode() instanceof JCRNodeWrapper node) {
                out.add(node);
            }
        }
        return out;
    }

    /** Builds the minimal file: the listing gathered by the selected walk. */
    public Generation generateLlms(String siteKey, String sectionPath, String language,
                                   String baseUrl) throws RepositoryException {
        // The walk slot covers only the walk. Building the text and querying the section files run
        // after it is released.
        if (!walkSlots.tryAcquire()) {
            throw new IllegalStateException(BUSY);
        }
        SiteWalker.Walk walk;
        try {
            walk = walk(siteKey, sectionPath, language, baseUrl);
        } finally {
            walkSlots.release();
        }
        boolean toMarkdown = settingsOf(siteKey).linkToMarkdown();
        StringBuilder sb = header(walk);
        for (SiteWalker.Section section : walk.sections()) {
            sb.append("\n## ").append(section.title()).append("\n\n");
            for (SiteWalker.Page page : section.pages()) {
                sb.append("- [").append(escape(page.title())).append("](")
                        .append(linkOf(page.url(), toMarkdown)).append(')');
                if (page.description() != null) {
                    sb.append(": ").append(page.description());
                }
                sb.append('\n');
            }
        }
        List<SiteWalker.Page> files = sectionFiles(siteKey, sectionPath, language, baseUrl);
        if (!files.isEmpty()) {
            sb.append("\n## ").append(SECTION_FILES_HEADING).append("\n\n");
            for (SiteWalker.Page file : files) {
                sb.append("- [").append(escape(file.title())).append("](")
                        .append(file.url()).append(')');
                if (file.description() != null) {
                    sb.append(": ").append(file.description());
                }
                sb.append('\n');
            }
        }
        // Nothing is fetched here, so no page can fail. A truncated walk is reported as cut by
        // pages.
        return new Generation(sb.toString(), walk.pages().size(), List.of(), walk.truncated());
    }

    /** Builds the complete file: the fully rendered content of every page. */
    public Generation generateLlmsFull(String siteKey, String sectionPath, String language,
                                       String baseUrl, String renderBase) throws RepositoryException {
        String scope = scopeOf(siteKey, sectionPath);
        // The scope is removed in the outer finally, so it is freed even when no slot could be
        // taken.
        if (!running.add(scope)) {
            throw new IllegalStateException(
                    "A generation of llms-full.txt is already running for this site");
        }
        try {
            if (!fullSlots.tryAcquire()) {
                throw new IllegalStateException(BUSY);
            }
            try {
                return full(walk(siteKey, sectionPath, language, baseUrl), siteKey, renderBase, NO_PROGRESS);
            } finally {
                fullSlots.release();
            }
        } finally {
            running.remove(scope);
        }
    }

    /**
     * Starts generating llms-full.txt in the background and returns at once.
     * Jobs older than fifteen minutes are dropped at the next start.
     */
    public String startFullGeneration(String siteKey, String sectionPath, String language,
                                      String baseUrl, String renderBase) {
        // Finished and unfinished jobs are pruned only here, when their age passes fifteen
        // minutes. Nothing else removes them.
        jobs.values().removeIf(old -> old.ageNanos() > JOB_LIFETIME_NANOS);
        String scope = scopeOf(siteKey, sectionPath);
        // The scope is claimed before the slot and given back first on failure. A second request
        // for the same site or section is refused even while slots are free.
        if (!running.add(scope)) {
            throw new IllegalStateException("A generation of llms-full.txt is already running for this site");
        }
        if (!fullSlots.tryAcquire()) {
            running.remove(scope);
            throw new IllegalStateException(BUSY);
        }
        GenerationJob job = new GenerationJob(UUID.randomUUID().toString(), siteKey);
        jobs.put(job.id(), job);
        try {
            // The task releases the slot and the scope in its own finally. Only the rejected path
            // below undoes them here, because then the task never runs.
            jobRunner.execute(() -> {
                JCRSessionFactory sessions = JCRSessionFactory.getInstance();
                // The pooled thread is reused, so the user found on it is put back in the finally.
                // The next task then starts as that thread was before this one.
                SelvenoUser before = sessions.getCurrentUser();
                try {
                    // Rendering runs as the guest, so only what a visitor may read goes into the
                    // file. Without a guest account the walk runs as whoever was current on the
                    // thread.
                    JCRUserNode guest = SelvenoUserManagerService.getInstance().lookupUser("guest");
                    if (guest != null) {
                        sessions.setCurrentUser(guest.getSelvenoUser());
                    }
                    job.finish(full(walk(siteKey, sectionPath, language, baseUrl), siteKey, renderBase, job));
                } catch (RepositoryException | RuntimeException failure) {
                    LOGGER.warn("Could not generate llms-full.txt for {}: {}", siteKey, failure.getMessage());
                    LOGGER.debug("Full exception", failure);
                    job.fail("The file could not be generated");
                } finally {
                    sessions.setCurrentUser(before);
                    fullSlots.release();
                    running.remove(scope);
                }
            });
        } catch (RejectedExecutionException e) {
            jobs.remove(job.id());
            fullSlots.release();
            running.remove(scope);
            throw new IllegalStateException(BUSY);
        }
        return job.id();
    }

    /** The generation behind an id, narrowed to the site of the request. */
    public GenerationJob job(String siteKey, String id) {
        // An id from another site yields null, so a job is only seen through the site that started
        // it.
        GenerationJob job = id == null ? null : jobs.get(id);
        return job != null && job.siteKey().equals(siteKey) ? job : null;
    }

    @Deactivate
    public void deactivate() {
        // Interrupts running jobs. Their finally blocks still release their slots and scopes.
        jobRunner.shutdownNow();
        // Ids polled after deactivation find nothing.
        jobs.clear();
    }

    private Generation full(SiteWalker.Walk walk, String siteKey, String renderBase,
                                   Progress progress) {
        Limits current = limits.get();
        boolean images = settingsOf(siteKey).keepImages();
        // A configured render base wins over the one passed by the caller.
        String base = current.renderBaseUrl() == null ? renderBase : current.renderBaseUrl();
        List<SiteWalker.Page> pages = walk.pages();
        progress.started(pages);
        Set<String> sitePrefixes = sitePrefixes(pages, siteKey);
        // The fetcher only accepts paths inside the site prefixes, so a render path outside this
        // site is refused.
        PageFetcher fetcher = new PageFetcher(base,
                current.fetchTimeoutSeconds(), current.maxPageBytes(),
                path -> sitePrefixes.stream().anyMatch(path::startsWith));
        long deadline = System.nanoTime()
                + TimeUnit.SECONDS.toNanos(current.maxTotalSeconds());

        // Links to rendered pages are rewritten to the public URLs the file lists.
        Map<String, String> publicUrls = publicUrlsOf(pages);

        // Pages are fetched and converted in parallel.
        ExecutorService pool = Executors.newFixedThreadPool(current.fetchThreads());
        try {
            List<Future<String>> markdown = new ArrayList<>();
            for (int i = 0; i < pages.size(); i++) {
                SiteWalker.Page page = pages.get(i);
                int index = i;
                markdown.add(pool.submit(() ->
                        render(page, index, fetcher, publicUrls, images, progress)));
            }
            // Each page future is awaited at most twice the fetch timeout. With a 10 s timeout
            // that is 20 s, within the overall deadline.
            FullFile.Bounds bounds = new FullFile.Bounds(deadline,
                    current.fetchTimeoutSeconds() * 2L, current.maxFullBytes());
            return FullFile.assemble(header(walk), pages, markdown, bounds, walk.truncated(), progress);
        } finally {
            // Interrupts fetches still in flight once assembly stops early, on a cut by time or
            // size, or on a failure.
            pool.shutdownNow();
        }
    }

    private static Map<String, String> publicUrlsOf(List<SiteWalker.Page> pages) {
        Map<String, String> publicUrls = new HashMap<>();
        String renderPrefix = Selveno.getContextPath() + "/cms/render/live";
        for (SiteWalker.Page p : pages) {
            publicUrls.put(p.renderPath(), p.url());
            // A live render path is also mapped without its /cms/render/live part.
            if (p.renderPath().startsWith(renderPrefix + "/")) {
                // With context path "/ctx", "/ctx/cms/render/live/en/sites/acme/a.html" is also
                // keyed as "/ctx/en/sites/acme/a.html". Both point to the same public URL.
                publicUrls.put(Selveno.getContextPath()
                                + p.renderPath().substring(renderPrefix.length()),
                        p.url());
            }
        }
        return publicUrls;
    }

    private static String render(SiteWalker.Page page, int index, PageFetcher fetcher,
                                 Map<String, String> publicUrls, boolean images, Progress progress)
            throws IOException, InterruptedException {
        try {
            Document doc = Jsoup.parse(fetcher.fetch(page.renderPath()), page.url());
            String md = HtmlToMarkdown.convert(doc, page.title(),
                    href -> relink(href, page.url(), publicUrls), images);
            // Called from pool threads at the same time for different indexes.
            progress.page(index, md.isBlank()
                    ? GenerationJob.PageState.EMPTY : GenerationJob.PageState.RENDERED);
            return md;
        } catch (IOException | InterruptedException | RuntimeException e) {
            // Reports the failure, then rethrows it so the future carries it to the assembly.
            progress.page(index, GenerationJob.PageState.FAILED);
            throw e;
        }
    }

    /**
     * The prefixes, up to and including the site path, of the render paths of
     * the pages: a path belongs to the site being generated when it starts with
     * one of them.
     */
    static Set<String> sitePrefixes(List<SiteWalker.Page> pages, String siteKey) {
        // The trailing slash keeps "/sites/acme/" from matching "/sites/acme2/".
        String sitePath = SITES + siteKey + "/";
        Set<String> prefixes = new HashSet<>();
        for (SiteWalker.Page page : pages) {
            int at = page.renderPath().indexOf(sitePath);
            if (at >= 0) {
                // For "/cms/render/live/en/sites/acme/home.html" and site key "acme" the prefix is
                // "/cms/render/live/en/sites/acme/". Each language or render prefix seen adds one
                // entry. A page whose path lacks the site path adds none.
                prefixes.add(page.renderPath().substring(0, at + sitePath.length()));
            }
        }
        return prefixes;
    }

    /**
     * Rewrites a link to a page of this same file onto the public URL that the
     * file lists it under, fragment left untouched. Outward links are left as
     * they are, and so is a resource the site has no page for.
     */
    private static String relink(String href, String pageUrl, Map<String, String> publicUrls) {
        int origin = pageUrl.indexOf('/', pageUrl.indexOf("://") + 3);
        String host = origin < 0 ? pageUrl : pageUrl.substring(0, origin);
        // Links to other hosts are returned unchanged, and so are links not starting with the
        // scheme and host, relative ones included.
        if (!href.startsWith(host + "/")) {
            return href;
        }
        String path = href.substring(host.length());
        int cut = path.indexOf('#');
        // The lookup ignores the fragment. "/ctx/cms/render/live/en/sites/acme/a.html#top" maps to
        // the public URL of that page followed by "#top".
        String mapped = publicUrls.get(cut < 0 ? path : path.substring(0, cut));
        return mapped == null ? href : (cut < 0 ? mapped : mapped + path.substring(cut));
    }

    /** The llms.txt files saved on sections under the scope, as listing entries. */
    private List<SiteWalker.Page> sectionFiles(String siteKey, String sectionPath, String language,
                                               String baseUrl) throws RepositoryException {
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        String root = sectionPath == null ? SITES + siteKey : sectionPath;
        JCRUserNode guest = SelvenoUserManagerService.getInstance().lookupUser("guest");
        if (guest == null) {
            throw new RepositoryException("guest user not found");
        }
        // Ordered by path so the listing is the same from one generation to the next.
        return JCRTemplate.getInstance().doExecute(guest.getSelvenoUser(), "live", locale, session -> {
            Query query = session.getWorkspace().getQueryManager().createQuery(
                    "select * from [" + MIXIN + "] as n where isdescendantnode(n, '"
                    + root.replace("'", "''") + "') order by n.[jcr:path]",
                    "JCR-SQL2");
            // The limit applies before filtering, so fewer than a hundred entries may be listed.
            query.setLimit(MAX_SECTIONS);
            List<SiteWalker.Page> out = new ArrayList<>();
            NodeIterator nodes = query.execute().getNodes();
            while (nodes.hasNext()) {
                JCRNodeWrapper page = (JCRNodeWrapper) nodes.nextNode();
                String href = SectionFile.hrefOf(page.getPath());
                // A section counts only when it is a page, has a non-blank listing, and its path
                // gives an href. The query runs on live as the guest, so unpublished or closed
                // sections never show.
                if (href == null || !page.isNodeType(PAGE_TYPE) || !page.hasProperty(LLMS)
                        || page.getProperty(LLMS).getString().isBlank()) {
                    continue;
                }
                // The link is built directly, so a section file never takes the Markdown suffix.
                out.add(new SiteWalker.Page(page.getDisplayableName(),
                        baseUrl + Selveno.getContextPath() + href,
                        SiteWalker.oneLine(page.hasProperty("jcr:description")
                                ? page.getProperty("jcr:description").getString() : null),
                        page.getUrl()));
            }
            return out;
        });
    }

    /** The key under which only one full generation runs at a time. */
    private static String scopeOf(String siteKey, String sectionPath) {
        // A section path already contains the site key, so it never clashes with a bare site key.
        return sectionPath == null ? siteKey : sectionPath;
    }

    /** Walks the selected scope as the guest, never as the editor who asks. */
    private SiteWalker.Walk walk(String siteKey, String sectionPath, String language, String baseUrl)
            throws RepositoryException {
        PublicUrls urls = new PublicUrls(baseUrl);
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        SiteSettings s = settingsOf(siteKey);
        JCRUserNode guest = SelvenoUserManagerService.getInstance().lookupUser("guest");
        if (guest == null) {
            throw new RepositoryException("guest user not found");
        }
        return JCRTemplate.getInstance().doExecute(guest.getSelvenoUser(), "live", locale, session -> {
            SiteWalker walker = new SiteWalker(locale, urls::urlOf, s.maxDepth(),
                    s.maxPages(), s.excluded(), s.excludedTrees(), s.included(), s.maxMainResources(),
                    LlmsService::mainResources);
            if (sectionPath != null) {
                // The path is checked against the site before it is looked up, so no node outside
                // the site is read.
                if (!isSectionOf(siteKey, sectionPath)) {
                    throw new RepositoryException("not a section of the site");
                }
                // Absent from live for the guest means unpublished or not open to visitors. The
                // walk stops with the message meant for the operator.
                if (!session.nodeExists(sectionPath)) {
                    throw new IllegalStateException(NOT_PUBLIC);
                }
                JCRNodeWrapper page = session.getNode(sectionPath);
                if (!page.isNodeType(PAGE_TYPE)) {
                    throw new RepositoryException("not a page");
                }
                return walker.walkSection(page);
            }
            // A missing site node makes getNode throw, which is a RepositoryException.
            JCRNodeWrapper node = session.getNode(SITES + siteKey);
            if (node instanceof JCRSiteNode site) {
                return walker.walk(site);
            }
            throw new RepositoryException("not a site");
        });
    }

    /**
     * Whether a path is a plain path strictly below the site: no empty, current
     * or parent segment, and no backslash.
     */
    public static boolean isSectionOf(String siteKey, String path) {
        String root = SITES + siteKey + "/";
        // "/sites/acme/home/about" passes, while "/sites/acme/", "/sites/acme/a/../b",
        // "/sites/acme/a/." and "/sites/acmex/a" do not.
        return path != null
                && path.startsWith(root) && path.length() > root.length()
                && !path.endsWith("/") && !path.contains("//")
                && !path.contains("/../") && !path.contains("/./")
                && !path.endsWith("/..") && !path.endsWith("/.") && path.indexOf('\\') < 0;
    }

    /** The title and, when set, the blockquote, shared by both files. */
    private static StringBuilder header(SiteWalker.Walk walk) {
        StringBuilder sb = new StringBuilder();
        // Both files start with the same title line, and the blockquote follows only when a
        // summary exists.
        sb.append("# ").append(walk.siteTitle()).append('\n');
        if (walk.summary() != null) {
            sb.append("\n> ").append(walk.summary()).append('\n');
        }
        return sb;
    }

    /** Whether discovery links to the files are advertised. */
    public boolean discoveryLinks() {
        return discoveryLinks;
    }

    /** Whether the rendering of this site keeps images. */
    public boolean keepsImages(String siteKey) {
        return settingsOf(siteKey).keepImages();
    }

    /** Whether a page can be asked for as Markdown at all. */
    public boolean servesPageMarkdown() {
        return servePageMarkdown;
    }

    /**
     * The address a listing gives to a page: its Markdown twin when that is
     * served and the address takes it. Addresses ending with a slash or
     * carrying a query or a fragment take no suffix.
     */
    private String linkOf(String pageUrl, boolean linkToMarkdown) {
        boolean plain = !pageUrl.endsWith("/") && pageUrl.indexOf('?') < 0
                && pageUrl.indexOf('#') < 0;
        return linkToMarkdown && servePageMarkdown && plain ? pageUrl + ".md" : pageUrl;
    }

    /** Keeps a title out of the link syntax of the listing lines around it. */
    private static String escape(String text) {
        // Only the brackets are escaped. Other Markdown characters in a title pass through.
        return text.replace("[", "\\[").replace("]", "\\]");
    }

    /**
     * Stores the files on the site node and publishes the site node.
     *
     * <p>A {@code null} content leaves the file as it stands. A blank content
     * removes the file.</p>
     */
    public void save(JCRNodeWrapper site, String llms, String llmsFull, String baseUrl) throws RepositoryException {
        JCRSessionWrapper session = site.getSession();
        if (!site.isNodeType(MIXIN)) {
            site.addMixin(MIXIN);
            // A placeholder listing left by adding the mixin is dropped when no listing is given.
            if (llms == null && site.hasProperty(LLMS)
                    && PLACEHOLDER.equals(site.getProperty(LLMS).getString().trim())) {
                site.getProperty(LLMS).remove();
            }
        }
        write(site, LLMS, llms);
        write(site, LLMS_FULL, llmsFull);
        write(site, BASE_URL, baseUrl);
        // Saved before publishing, so the publication copies what was just written.
        session.save();
        // Only the site node is published, not the pages below it.
        JCRPublicationService.getInstance().publish(Collections.singletonList(site.getIdentifier()),
                session.getWorkspace().getName(), "live", null);
    }

    private static void write(JCRNodeWrapper site, String property, String value)
            throws RepositoryException {
        // Null leaves the property as it stands, and blank removes it, so one call can change one
        // file and keep the others.
        if (value == null) {
            return;
        }
        if (value.isBlank()) {
            if (site.hasProperty(property)) {
                site.getProperty(property).remove();
            }
        } else {
            site.setProperty(property, value);
        }
    }

    /**
     * The publication state read on the live version of the site node, compared
     * with the saved version on the given node.
     */
    public Status status(JCRNodeWrapper site) throws RepositoryException {
        JCRSessionWrapper live = JCRSessionFactory.getInstance().getCurrentUserSession("live");
        return new Status(status(site, live, LLMS), status(site, live, LLMS_FULL));
    }

    private static FileStatus status(JCRNodeWrapper site, JCRSessionWrapper live, String property)
            throws RepositoryException {
        // A live node without the mixin, or with only the placeholder listing, counts as not
        // served.
        String served = live.nodeExists(site.getPath())
                ? readAt(live.getNode(site.getPath()), property) : null;
        boolean isServed = served != null && !served.isBlank();
        // A file missing from the saved node compares as "", so a served file is then not current.
        String saved = site.hasProperty(property) ? site.getProperty(property).getString() : "";
        // Current is never true when nothing is served.
        return new FileStatus(isServed, isServed && served.equals(saved));
    }

    /**
     * The pages that could hold a section: first the pages that already carry
     * the mixin, then the pages below the home pages that have sub-pages,
     * titled with the menu groups they sit in.
     */
    public List<SectionRef> sections(JCRSiteNode site) throws RepositoryException {
        Map<String, SectionRef> out = new LinkedHashMap<>();
        JCRSessionWrapper session = JCRSessionFactory.getInstance()
                .getCurrentUserSession("default",
                        Locale.forLanguageTag(site.getDefaultLanguage().replace('_', '-')));
        // The pages that already carry the mixin.
        Query query = session.getWorkspace().getQueryManager().createQuery(
                "select * from [" + MIXIN + "] as n where isdescendantnode(n, '"
                + site.getPath().replace("'", "''") + "')", "JCR-SQL2");
        query.setLimit(MAX_SECTIONS);
        NodeIterator nodes = query.execute().getNodes();
        while (nodes.hasNext()) {
            JCRNodeWrapper page = (JCRNodeWrapper) nodes.nextNode();
            // Pages with the mixin come first. The linked map keeps that order, and putIfAbsent
            // below keeps their hasFiles flag.
            if (page.isNodeType(PAGE_TYPE)) {
                out.put(page.getPath(), new SectionRef(page.getPath(), page.getDisplayableName(), true));
            }
        }
        // Every direct page child of the site node is treated as a home.
        for (JCRNodeWrapper home : session.getNode(site.getPath()).getNodes()) {
            if (home.isNodeType(PAGE_TYPE)) {
                candidates(out, home, "", 0);
            }
        }
        return new ArrayList<>(out.values());
    }

    /** Goes under the home: a page with pages is a section, one without is not. */
    private static void candidates(Map<String, SectionRef> out, JCRNodeWrapper parent,
                                   String group, int groupDepth) throws RepositoryException {
        for (JCRNodeWrapper child : parent.getNodes()) {
            // The limit counts the mixin pages found above, so the total stays at a hundred.
            if (out.size() >= MAX_SECTIONS) {
                break;
            }
            if (child.isNodeType(PAGE_TYPE)) {
                if (hasSubPage(child, 0)) {
                    out.putIfAbsent(child.getPath(),
                            new SectionRef(child.getPath(), group + child.getDisplayableName(), false));
                }
            } else if (child.isNodeType(MENU_GROUP) && groupDepth < MAX_GROUP_DEPTH) {
                // A group adds its title as a prefix. A page "Shoes" in group "Products" is titled
                // "Products / Shoes". Depth stops at five groups.
                candidates(out, child, group + child.getDisplayableName() + " / ", groupDepth + 1);
            }
        }
    }

    /** A page goes under a page, and under the groups an editor can title in text. */
    private static boolean hasSubPage(JCRNodeWrapper page, int groupDepth) throws RepositoryException {
        for (JCRNodeWrapper child : page.getNodes()) {
            // A child counts when it is a page, or a group holding a page at most five groups
            // down.
            if (!child.isNodeType(PAGE_TYPE) && (!child.isNodeType(MENU_GROUP)
                    || groupDepth >= MAX_GROUP_DEPTH || !hasSubPage(child, groupDepth + 1))) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * The rules that decide what the files of a site contain, as they are
     * resolved for it, with unknown node types left out.
     */
    public Rules rules(String siteKey) {
        SiteSettings s = settingsOf(siteKey);
        // Unknown node types are dropped here, so the rules shown list only types the registry
        // knows.
        return new Rules(known(s.excluded()), known(s.excludedTrees()), s.maxPages(), s.maxDepth(),
                s.keepImages(), known(s.included()), s.maxMainResources());
    }

    /** The node types Selveno knows, unknown ones fall out of the list. */
    private static List<String> known(Set<String> types) {
        NodeTypeRegistry registry = NodeTypeRegistry.getInstance();
        return types.stream().filter(registry::hasNodeType).toList();
    }

    /** The ceiling on one generated full file. */
    public int maxFullBytes() {
        return limits.get().maxFullBytes();
    }

    /**
     * Reads one of the files of a site, if the site is configured with them.
     * The session decides which workspace is read.
     *
     * @param session the session to read with
     * @param siteKey the site of the request
     * @param property the property to read
     *
     * @return the content, or {@code null} when it is absent or the site does not carry the mixin
     */
    public static String read(JCRSessionWrapper session, String siteKey, String property)
            throws RepositoryException {
        JCRNodeWrapper site = siteNode(session, siteKey);
        return site == null ? null : read(site, property);
    }

    /**
     * The site node of a key when it carries the mixin, as the session sees it.
     */
    public static JCRNodeWrapper siteNode(JCRSessionWrapper session, String siteKey)
            throws RepositoryException {
        // The session decides the workspace, so the same key may resolve on default and not on
        // live.
        if (!session.nodeExists(SITES + siteKey)) {
            return null;
        }
        JCRNodeWrapper site = session.getNode(SITES + siteKey);
        // Null both when the site is absent and when it does not carry the mixin.
        return site.isNodeType(MIXIN) ? site : null;
    }

    /**
     * The property of a node when it carries the mixin, null otherwise.
     */
    public static String readAt(JCRNodeWrapper node, String property)
            throws RepositoryException {
        return node.isNodeType(MIXIN) ? read(node, property) : null;
    }

    /**
     * Reads one of the files of a site from a node the caller obtained itself,
     * under the session it wants.
     *
     * <p>The placeholder listing counts as absent.</p>
     */
    public static String read(JCRNodeWrapper site, String property) throws RepositoryException {
        if (!site.hasProperty(property)) {
            return null;
        }
        String content = site.getProperty(property).getString();
        // The placeholder is not a file of the site.
        return LLMS.equals(property) && PLACEHOLDER.equals(content.trim()) ? null : content;
    }
}
