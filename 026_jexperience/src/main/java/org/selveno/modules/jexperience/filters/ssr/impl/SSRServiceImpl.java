/*
 * Decides whether a request gets server-side resolution of experiences and keeps the outcome in an
 * SSRContext held per thread. initSSRRendering gathers the identifiers of experience nodes under
 * the main resource, either from an Ehcache entry keyed by node path or from a timed walk over
 * descendants, then loads them and resolves them together through ExperienceService. While the
 * page renders, the hide, decorate and missed-experience methods read or extend that context, and
 * postProcessSSRRendering drops tracking events for resolved experiences that were never rendered.
 * finalizeSSRRendering clears the thread-local. Until it does, initSSRRendering returns early and
 * isRequestAdmissibleForSSR returns true for any later request on that thread. init must run
 * before any method touches the cache.
 */
package org.selveno.modules.jexperience.filters.ssr.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.apache.unomi.api.Event;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.modules.jexperience.filters.ssr.SSRContext;
import org.selveno.modules.jexperience.filters.ssr.SSRExperienceDecorator;
import org.selveno.modules.jexperience.filters.ssr.SSRService;
import org.selveno.services.cache.ehcache.EhCacheProvider;
import org.selveno.services.content.JCRDescendantsNodeIterator;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.touk.throwing.ThrowingPredicate;

/**
 * SSR Experience Service implementation
 */
public class SSRServiceImpl implements SSRService {

    private static final Logger logger = LoggerFactory.getLogger(SSRServiceImpl.class);

    /**
     * Gives the per-site settings for the lookup timeout and the node types that stop recursion; a
     * null result falls back to the defaults below.
     */
    private JExperienceConfigFactory contextServerSettingsService;
    private ExperienceService experienceService;
    /**
     * Supplies the cache manager that init uses to find or create the page cache.
     */
    private EhCacheProvider cacheService;

    /**
     * Maps a node path to the set of experience node identifiers found under it; an entry holding
     * a null value counts as a miss and is rebuilt.
     */
    private Ehcache experiencesPerPageCache;

    // cache name
    private static final String EXPERIENCES_PER_PAGE_CACHE_NAME = "jexp_ssr_experiences_per_page";
    // default cache and lookup parameters
    public static final int DEFAULT_SSR_CACHE_IDLE_SECONDS = 4 * 3600; //4 hours
    /**
     * Time budget for one descendant walk when the site has no settings.
     */
    public static final int DEFAULT_SSR_LOOKUP_TIMEOUT_MILLISECONDS = 2 * 1000; // 2 seconds
    /**
     * Default node types whose subtrees the descendant walk does not enter.
     */
    public static final List<String> DEFAULT_SSR_LOOKUP_STOPPING_NODETYPES =
            Arrays.asList("jnt:page", "wemnt:pageVariant", "jnt:acl");

    // The following pattern allows for the following:
    // - /sites/A_SITE/A_PAGE
    // - /sites/A_SITE/A_PAGE/SOME_COMPONENT
    // - /sites/A_SITE/A_CONTENT_FOLDER/SOME_CONTENT_FOLDER/SOME_COMPONENT
    private static final Pattern SSR_RENDERING_PATH_CHECK_REGEXP =
            Pattern.compile("^(/sites/[^/]+/[^/]+)(/[^/].*)?$");

    // current SSR context, retained on a thread per thread basis
    private static final ThreadLocal<SSRContext> localSSRContext = new ThreadLocal<>();

    /**
     * Reuses a cache of the same name if the manager already has one and empties it; otherwise
     * builds one that is not eternal and drops entries idle for four hours.
     */
    public void init() {
        experiencesPerPageCache = cacheService.getCacheManager().getCache(EXPERIENCES_PER_PAGE_CACHE_NAME);
        if (experiencesPerPageCache == null) {
            CacheConfiguration cacheConfiguration = new CacheConfiguration();
            cacheConfiguration.setName(EXPERIENCES_PER_PAGE_CACHE_NAME);
            cacheConfiguration.setTimeToIdleSeconds(DEFAULT_SSR_CACHE_IDLE_SECONDS);
            cacheConfiguration.setEternal(false);
            Ehcache cache = new Cache(cacheConfiguration);
            cache.setName(EXPERIENCES_PER_PAGE_CACHE_NAME);
            // addCacheIfAbsent returns whichever cache is registered under the name, so the field
            // points at the cache the manager actually holds.
            experiencesPerPageCache = cacheService.getCacheManager().addCacheIfAbsent(cache);
        } else {
            // Clears identifier sets computed before this start, since the content may have
            // changed since then.
            experiencesPerPageCache.removeAll();
        }
        logger.info("SSR Service started successfully");
    }

    /**
     * Empties the cache but leaves it registered, so the next init finds it and takes the
     * removeAll branch.
     */
    public void destroy() {
        if (experiencesPerPageCache != null) {
            experiencesPerPageCache.removeAll();
        }
        logger.info("SSR Service stopped successfully");
    }

    @Override
    public boolean isRequestAdmissibleForSSR(RenderContext renderContext, Resource resource)
            throws RepositoryException {
        // A context on this thread means initSSRRendering already ran for this request, so the
        // path rules are not checked again.
        if (localSSRContext.get() != null) {
            return true;
        }
        JCRNodeWrapper mainResourceNode = resource.getNode();
        // For /sites/A_SITE/A_PAGE/area/banner, group 1 is /sites/A_SITE/A_PAGE and group 2 is
        // /area/banner; for /sites/A_SITE/A_PAGE, group 2 is null; /sites/A_SITE alone does not
        // match.
        Matcher matcher = SSR_RENDERING_PATH_CHECK_REGEXP.matcher(
                mainResourceNode.getPath());
        if (matcher.matches()) {
            // The node two levels under /sites decides admission, not the main resource's own
            // type.
            JCRNodeWrapper siteNode = mainResourceNode.getSession()
                    .getNode(matcher.group(1));
            // A page at that level admits the page itself and anything below it.
            if (siteNode.isNodeType("jnt:page")) {
                return true;
            } else if (siteNode.isNodeType("jnt:contentFolder") &&
                    matcher.group(2) != null && !mainResourceNode.isNodeType("jnt:contentFolder")) {
                // Under a content folder, admission needs a deeper path segment and a main
                // resource that is not itself a folder, so /sites/A_SITE/A_CONTENT_FOLDER is
                // rejected.
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Current request is not admissible for SSR Rendering because the path of "
                            + "the current main resource: {}, does not respect rules: "
                            + "/sites/A_SITE/A_PAGE, /sites/A_SITE/A_PAGE/*, /sites/A_SITE/A_CONTENT_FOLDER/* "
                            + "and current main resource is not a jnt:contentFolder",
                    mainResourceNode.getPath());
        }
        return false;
    }

    @Override
    public void initSSRRendering(JCRNodeWrapper mainResourceNode, String siteKey, HttpServletRequest request, boolean useCache)
            throws RepositoryException, JSONException {
        // A second call on the same thread keeps the first context and its resolved experiences.
        if (localSSRContext.get() != null) {
            return;
        }
        JCRSessionWrapper currentSession = mainResourceNode.getSession();
        // When the pageVariantId attribute is set, the variant node replaces the main node, so
        // both the cache key and the walk use the variant's path.
        String pageVariantId = (String) request.getAttribute("pageVariantId");
        if (pageVariantId != null) {
            // rendering per variant, in this case we use the variant page's UUID instead
            mainResourceNode = currentSession.getNodeByIdentifier(pageVariantId);
        }
        Map<String, Experience> experiences = new HashMap<>();
        Set<String> experienceNodeUUIDs = getExperienceNodeUUIDs(mainResourceNode, useCache, siteKey);

        // we collect all experiences for the current page
        for (String experienceNodeUUID : experienceNodeUUIDs) {
            Experience experience = null;
            // An identifier that no longer resolves, for example a node deleted after its page
            // entry was cached, is logged and skipped instead of aborting the render.
            try {
                experience = experienceService
                    .getExperience(currentSession.getNodeByIdentifier(experienceNodeUUID));
            } catch (RepositoryException e) {
                // Unable to get experience from target content
                    if (logger.isDebugEnabled())
                        logger.debug("Unable to find experience(perso/opti) with UUID: {}, during SSR rendering of page: {}",
                                experienceNodeUUID, mainResourceNode.getPath());
            }
            // getExperience may yield null for a node that is not an experience; such nodes are
            // left out of the map.
            if (experience != null) {
                experiences.put(experienceNodeUUID, experience);
            }
        }

        // The context is stored even with no experiences, so the later hooks still see SSR as
        // active for this request.
        SSRContext ssrContext = new SSRContext(useCache);

        // All experiences are resolved in one call, and only when there is at least one.
        if (experiences.size() > 0) {
            // we now resolve all the experiences and remember them in the SSR context
            experienceService.resolveExperiences(request, siteKey, experiences.values().toArray(new Experience[0]));
            ssrContext.addResolvedSSRExperiences(experiences);
        }

        localSSRContext.set(ssrContext);
    }

    @Override
    public void postProcessSSRRendering(RenderContext renderContext) {
        SSRContext ssrContext = localSSRContext.get();
        if (ssrContext != null) {
            // we remove the tracking events of experiences that were not actually displayed in the response
            Set<String> displayedExperiences = ssrContext.getRenderedExperiences();
            // Each resolved experience whose node identifier is absent from the rendered set is
            // mapped to WemUtils.resolveIdentifier of its content node; that value is compared
            // with event target item ids below.
            List<String> experienceEventToRemove = ssrContext.getResolvedExperiences().entrySet().stream().
                    filter(resolvedExperienceEntry -> !displayedExperiences.contains(resolvedExperienceEntry.getKey())).
                    map(resolvedExperienceEntry -> {
                        Experience experience  = resolvedExperienceEntry.getValue();
                        JCRNodeWrapper contentNode = experience.getContentNode();
                        return WemUtils.resolveIdentifier(contentNode);
                    }).collect(Collectors.toList());
            if (!experienceEventToRemove.isEmpty()) {
                // The request attribute holds the events queued for sending; no events means
                // nothing to filter.
                List<Event> eventsToJCustomer = (List<Event>) renderContext.getRequest().getAttribute("wemSSREvents");
                if (eventsToJCustomer != null && !eventsToJCustomer.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("SSR removing Unomi events due to experience not displayed: {}", String.join(",", experienceEventToRemove));
                    }
                    // A new filtered list replaces the attribute rather than editing the existing
                    // list in place.
                    renderContext.getRequest().setAttribute("wemSSREvents",
                            eventsToJCustomer.stream().
                                    filter(event -> !experienceEventToRemove.contains(event.getTarget().getItemId())).
                                    collect(Collectors.toList()));
                }
            }
        }
    }

    @Override
    public void finalizeSSRRendering() {
        // Must end every SSR request; otherwise a thread reused for another request keeps this
        // context.
        localSSRContext.remove();
    }

    @Override
    public boolean shouldHideVariant(String variantId) {
        SSRContext ssrContext = localSSRContext.get();
        if (ssrContext != null) {
            // Records the variant as processed on the context before checking whether it belongs
            // to the set to hide.
            ssrContext.processedVariant(variantId);
            localSSRContext.set(ssrContext);
            return ssrContext.getVariantsToHide().contains(variantId);
        }
        return false;
    }

    @Override
    public boolean shouldDecorateExperience(String experienceId) {
        SSRContext ssrContext = localSSRContext.get();
        if (ssrContext != null) {
            // Without an active context nothing is decorated.
            return ssrContext.getExperiencesToDecorate().containsKey(experienceId);
        }
        return false;
    }

    @Override
    public boolean wasExperienceMissed(JCRNodeWrapper node) throws RepositoryException {
        SSRContext ssrContext = localSSRContext.get();
        // True only when SSR is active, the node was not resolved in initSSRRendering, for example
        // because a reference or query component reached it, and the node is of an admissible
        // experience type.
        return ssrContext != null &&
                !ssrContext.getResolvedExperiences().containsKey(node.getIdentifier()) &&
                isNodeAdmissibleForSSR(node);
    }

    @Override
    public void processMissedExperience(JCRNodeWrapper node, String mainResourcePath, HttpServletRequest request)
            throws JSONException, RepositoryException {
        // The experience is loaded before the context is checked, so a null from either skips all
        // further work.
        Experience experience = experienceService. getExperience(node);
        SSRContext ssrContext = localSSRContext.get();
        if (experience != null && ssrContext != null) {
            logger.warn("We detected a rendered experience that was missed by the SSR, content: {}, inside page: {}. " +
                            "This can happen in case of reference or query components used for displaying the experience content. " +
                            "impact: {}", node.getPath(), mainResourcePath,
                    ssrContext.useCache() ?
                            "in Live the first request will display fallback variant(s), and the next requests will be fine" :
                            "in Preview the fallback variant(s) will always be displayed.");
            // Completes resolution for this single late experience, since it was not part of the
            // batch resolved in initSSRRendering.
            experience.finalizeResolution(request, null);
            // Registered under the node identifier, so wasExperienceMissed returns false for this
            // node for the rest of the request.
            ssrContext.addResolvedSSRExperience(node.getIdentifier(), experience);
            localSSRContext.set(ssrContext);
            // Only an existing, non-empty cache entry is extended. A copy of the shared set is
            // extended and put to replace the entry.
            if (ssrContext.useCache()) {
                // A missing entry, or one emptied by flushCacheForPath, is left alone; the next
                // Live request rebuilds it with a full walk.
                Element element = experiencesPerPageCache.get(mainResourcePath);
                if (element != null) {
                    Set<String> cachedExperiencesForPage = (Set<String>) element.getObjectValue();
                    if (cachedExperiencesForPage != null) {
                        // we save it for the next request to use it.
                        Set<String> updatedExperiencesForPage = new HashSet<>(cachedExperiencesForPage);
                        updatedExperiencesForPage.add(node.getIdentifier());
                        experiencesPerPageCache.put(new Element(mainResourcePath, updatedExperiencesForPage));
                    }
                }
            }
        }
    }

    @Override
    public JCRNodeWrapper decorateExperience(JCRNodeWrapper nodeToDecorate) throws RepositoryException {
        // A node that is already decorated is returned as is, so it is never wrapped twice.
        if (nodeToDecorate instanceof SSRExperienceDecorator) {
            return nodeToDecorate;
        }
        SSRContext ssrContext = localSSRContext.get();
        // Only nodes whose identifier is among the experiences to decorate get wrapped; others
        // come back unchanged.
        if (ssrContext != null && ssrContext.getExperiencesToDecorate().containsKey(nodeToDecorate.getIdentifier())) {
            return new SSRExperienceDecorator(nodeToDecorate,
                    ssrContext.getExperiencesToDecorate().get(nodeToDecorate.getIdentifier()));
        }
        return nodeToDecorate;
    }

    @Override
    public void flushCacheForPath(String path) {
        // Paths outside /sites never match a cache key, so they are ignored.
        if (path == null || !path.startsWith("/sites/")) {
            // this is not a page path, we have nothing to do.
            return;
        }
        String pathToFlush = path;
        // the following loop empties the cache entry of the passed path, or of its closest ancestor
        // that is present in the cache.
        while(StringUtils.isNotEmpty(pathToFlush) && !pathToFlush.equals("/sites")) {
            // Flushing /sites/S/home/news/item when only /sites/S/home is cached checks item, then
            // news, then home, empties home and stops; /sites itself is never checked.
            if (experiencesPerPageCache.isKeyInCache(pathToFlush)) {
                // Storing a null value keeps the key, so isKeyInCache still finds it, while
                // getExperienceNodeUUIDs treats it as a miss and runs a new walk.
                experiencesPerPageCache.put(new Element(pathToFlush, null));
                // Only the nearest cached path is emptied; entries for paths below the given path
                // are not touched.
                return;
            }
            pathToFlush = StringUtils.substringBeforeLast(pathToFlush, "/");
        }
    }

    private Set<String> getExperienceNodeUUIDs(JCRNodeWrapper mainResourceNode, boolean useCache, String siteKey)
            throws RepositoryException {
        // In preview (useCache false) the cache is never read, so every request runs a fresh walk.
        Element element = useCache ? experiencesPerPageCache.get(mainResourceNode.getPath()) : null;
        if (element == null || element.getObjectValue() == null) {
            Set<String> experienceIdsForPage = new HashSet<>();
            // if the page was not already in the page cache, or we're in preview, we need to perform
            // the lookup
            populateExperiencesIdsForPage(mainResourceNode.getSession().getWorkspace().getName(),
                    mainResourceNode.getSession().getLocale(),
                    mainResourceNode.getPath(),
                    experienceIdsForPage, siteKey);
            // we save it for the next request to use it.
            if (useCache) {
                // The stored set is the same instance returned to the caller and later read by
                // other requests for this path.
                experiencesPerPageCache.put(new Element(mainResourceNode.getPath(), experienceIdsForPage));
            }
            return experienceIdsForPage;
        }
        return (Set<String>) element.getObjectValue();
    }

    private void populateExperiencesIdsForPage(String workspace, Locale locale, String path,
                                               final Set<String> experienceIdsForPage, String siteKey)
            throws RepositoryException {
        // The walk runs in a system session opened for the caller's workspace and locale, so the
        // identifiers come from the same workspace the page renders from.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, workspace, locale, systemSession -> {
            JCRNodeWrapper node = systemSession.getNode(path);
            populateExperiencesIdsForPage(node, experienceIdsForPage, siteKey);
            return null;
        });
    }

    private void populateExperiencesIdsForPage(JCRNodeWrapper node, final Set<String> experienceIdsForPage, String siteKey)
            throws RepositoryException {
        // Settings are looked up per site on every walk.
        ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
        int timeout = settings != null ? settings.getSSRLookupTimeoutInMilliseconds() :
                DEFAULT_SSR_LOOKUP_TIMEOUT_MILLISECONDS;
        List<String> recursionStoppingNodeTypes = settings != null ? settings.getSSRLookupRecursionStoppingNodeTypes() :
                DEFAULT_SSR_LOOKUP_STOPPING_NODETYPES;
        // only descend into nodes that have children and are not of a recursion stopping node type
        JCRDescendantsNodeIterator descendantsNodeIterator = new JCRDescendantsNodeIterator(node,
                ThrowingPredicate.unchecked(candidate -> {
                    JCRNodeWrapper descendant = (JCRNodeWrapper) candidate;
                    // Recursion continues below a node only when it has children and matches none
                    // of the stopping types.
                    return recursionStoppingNodeTypes.stream()
                            .noneMatch(ThrowingPredicate.unchecked(descendant::isNodeType))
                            && descendant.hasNodes();
                })
        );
        long startTime = System.currentTimeMillis();
        // The clock is checked before each step. With the default 2000 ms, a walk still running
        // after 2 seconds stops with a partial set, and in Live that partial set stays cached
        // until flushed or idle for four hours.
        while (descendantsNodeIterator.hasNext() && System.currentTimeMillis() - startTime < timeout) {
            JCRNodeWrapper descendant = descendantsNodeIterator.next();
            if (isNodeAdmissibleForSSR(descendant)) {
                experienceIdsForPage.add(descendant.getIdentifier());
            }
        }
    }

    private boolean isNodeAdmissibleForSSR(JCRNodeWrapper node) throws RepositoryException {
        // Only nodes with content variants or personalized lists qualify as server-side
        // experiences.
        if (node.isNodeType("wemmix:hasContentVariants") ||
                node.isNodeType("wemmix:personalizedList")) {
            // A missing wem:javascriptRender property counts as server-rendered; only a true value
            // excludes the node.
            return !node.hasProperty("wem:javascriptRender") ||
                    !node.getProperty("wem:javascriptRender").getBoolean();
        }
        return false;
    }

    /**
     * Injected before init runs; init uses cacheService to reach the cache manager.
     */
    public void setCacheService(EhCacheProvider cacheService) {
        this.cacheService = cacheService;
    }

    public void setExperienceService(ExperienceService experienceService) {
        this.experienceService = experienceService;
    }

    public void setContextServerSettingsService(JExperienceConfigFactory contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }
}
