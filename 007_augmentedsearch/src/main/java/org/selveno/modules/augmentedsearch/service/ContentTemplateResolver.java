package org.selveno.modules.augmentedsearch.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.service.impl.ContentIndexBuilder;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.services.cache.CacheHelper;
import org.selveno.services.cache.ModuleClassLoaderAwareCacheEntry;
import org.selveno.services.cache.ehcache.EhCacheProvider;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.RenderService;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service manager to store available content template per types and give information at runtime
 * about the template to be used to display a main resource according to its type and the applied
 * restriction (if any)
 */
public class ContentTemplateResolver {

    private static final String INDEXABLE_MR_PER_SITES = "org.selveno.modules.services.elasticSearch.indexableMainResourceTypesPerSite";

    private static Logger logger = LoggerFactory.getLogger(ContentTemplateResolver.class);

    private SelvenoSitesService selvenoSitesService;
    private EhCacheProvider ehCacheProvider;
    private SelvenoTemplateManagerService templateManagerService;
    private RenderService renderService;
    private ContentIndexBuilder contentIndexBuilder;
    private NodeTypeRegistry nodeTypeRegistry;

    private Ehcache indexableMainResourceTypesPerSite;

    protected void start() {
        CacheManager cacheManager = ehCacheProvider.getCacheManager();
        indexableMainResourceTypesPerSite = cacheManager.getCache(INDEXABLE_MR_PER_SITES);
        // First start creates an eternal cache: entries never expire and go only through removeAll
        // or flush. addCacheIfAbsent returns whichever cache is actually registered under the
        // name.
        if (indexableMainResourceTypesPerSite == null) {
            CacheConfiguration cacheConfiguration = new CacheConfiguration();
            cacheConfiguration.setName(INDEXABLE_MR_PER_SITES);
            cacheConfiguration.setEternal(true);
            Ehcache cache = new Cache(cacheConfiguration);
            cache.setName(INDEXABLE_MR_PER_SITES);
            indexableMainResourceTypesPerSite = cacheManager.addCacheIfAbsent(cache);
        } else {
            // A cache that already exists under this name is reused but emptied, so no entry
            // computed before this start survives.
            indexableMainResourceTypesPerSite.removeAll();
        }
    }

    protected void stop() {
        if (indexableMainResourceTypesPerSite != null) {
            indexableMainResourceTypesPerSite.removeAll();
        }
    }

    /**
     * Get, for each indexed main resource node type, the content templates of the site that apply to it.
     * Each list is sorted by the default flag and then by descending priority of the templates.
     * The result is cached per site.
     *
     * @param siteKey for which the templates should be retrieved
     * @return the content templates per indexed type for this site
     */
    private Map<String, List<ContentTemplateInfo>> getTemplateInfosPerSite(String siteKey) {
        // On a miss, the map put in the cache is the one returned. Later hits share it, so callers
        // must only read it.
        final Object element = CacheHelper.getObjectValue(indexableMainResourceTypesPerSite, siteKey);
        if (element != null) {
            return (Map<String, List<ContentTemplateInfo>>) element;
        }
        try {
            List<ContentTemplateInfo> templateInfos = getAllContentTemplateInfosForSite(siteKey);

            // Add static templates for jnt:page and jnt:file
            templateInfos.add(getStaticContentTemplateInfo("jnt:page"));
            templateInfos.add(getStaticContentTemplateInfo("jnt:file"));

            // Sorts with ContentTemplateInfo.compareTo: non-default templates first, then highest
            // priority. Because mapping keeps this order, resolveSiteContentTempate's findFirst
            // prefers non-default templates and falls back to default ones.
            Collections.sort(templateInfos);
            Map<String, List<ContentTemplateInfo>> result = mapContentTemplatesPerType(templateInfos);

            indexableMainResourceTypesPerSite.put(new Element(siteKey, new ModuleClassLoaderAwareCacheEntry(result, "search-provider-elasticsearch")));
            return result;
        } catch (RepositoryException | ESNotConfiguredException e) {
            // Nothing is cached when this fails, so the next call for the site retries the whole
            // lookup.
            throw new SelvenoRuntimeException("Unable to get template and main resources for site: " + siteKey, e);
        }
    }

    /**
     * Create a non restricted content template info instance of given node type
     * @param nodeType Node type of the node associated to the static template
     * @return The static content template of given node type
     * @throws NoSuchNodeTypeException Throws if the node type doesn't exists
     * @see ContentTemplateInfo
     */
    private ContentTemplateInfo getStaticContentTemplateInfo(String nodeType) throws NoSuchNodeTypeException {
        Set<String> applyOnValues = new HashSet<>();
        ExtendedNodeType pageNodeType = nodeTypeRegistry.getNodeType(nodeType);
        applyOnValues.add(pageNodeType.getName());
        applyOnValues.addAll(getSubNodeTypes(pageNodeType));
        // Default flag true plus Long.MAX_VALUE priority put this first among default templates,
        // after every non-default one. It sets no restrictions, so it always passes and hides any
        // other default template for these types. Its types are not narrowed to indexed types.
        return new ContentTemplateInfo(null, true, applyOnValues, Long.MAX_VALUE);
    }

    /**
     * Map a list of content templates according to the node type they are applied on
     * @param templateInfos Content templates to index according to the node types they are applied on
     * @return Content templates list grouped by the node type
     */
    private Map<String, List<ContentTemplateInfo>> mapContentTemplatesPerType(List<ContentTemplateInfo> templateInfos) {
        Map<String, List<ContentTemplateInfo>> templateInfoByType = new HashMap<>();
        for (ContentTemplateInfo templateInfo : templateInfos) {
            for (String type : templateInfo.getApplyOn()) {
                // A template is added to the list of every type it applies on. Each list keeps the
                // order of the input list.
                if (templateInfoByType.containsKey(type)) {
                    templateInfoByType.get(type).add(templateInfo);
                } else {
                    List<ContentTemplateInfo> templateInfoForType = new ArrayList<>();
                    templateInfoForType.add(templateInfo);
                    templateInfoByType.put(type, templateInfoForType);
                }
            }
        }
        return templateInfoByType;
    }

    /**
     * Get all content template for a site with restriction details
     * @param siteKey Site identifier
     * @return List of content templates for the given site
     * @throws RepositoryException
     * @throws ESNotConfiguredException
     */
    private List<ContentTemplateInfo> getAllContentTemplateInfosForSite(String siteKey) throws RepositoryException, ESNotConfiguredException {
        Set<String> indexedTypes = getIndexedMainResourceNodeTypesWithSubtypes();
        // System session: templates are read whatever the current user may access.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            Set<String> installedModules = selvenoSitesService.getSiteByKey(siteKey, session).getInstalledModulesWithAllDependencies();
            List<ContentTemplateInfo> templateInfos = new ArrayList<>();
            for (String s : installedModules) {
                SelvenoTemplatesPackage pack = templateManagerService.getTemplatePackageById(s);
                // Installed modules with no deployed package are skipped.
                if (pack == null) {
                    continue;
                }
                List<JCRNodeWrapper> templateNodes = renderService.getTemplateNodes(null, "/modules/" + s + "/" + pack.getVersion(),
                                                                              "jnt:contentTemplate", true, session);
                for (JCRNodeWrapper templateNode : templateNodes) {
                    // Templates restricted by permission names, or without j:applyOn, are never
                    // candidates.
                    boolean isRestricted = templateNode.hasProperty("j:requiredPermissionNames");
                    if (!isRestricted && templateNode.hasProperty("j:applyOn")) {
                        Set<String> applyOnValues = new HashSet<>();
                        for (JCRValueWrapper applyOnValue : templateNode.getProperty("j:applyOn").getValues()) {
                            ExtendedNodeType applyOnNodeType = null;
                            // An unknown applyOn type is logged and skipped instead of failing the
                            // whole site.
                            try {
                                applyOnNodeType = nodeTypeRegistry.getNodeType(applyOnValue.getString());
                            } catch (NoSuchNodeTypeException e) {
                                logger.warn("Site {} is able to display main resources of type: {}, but this node type was not found", siteKey, applyOnValue.getString());
                            }
                            if (applyOnNodeType != null) {
                                applyOnValues.add(applyOnValue.getString());
                                applyOnValues.addAll(getSubNodeTypes(applyOnNodeType));
                            }
                        }
                        // Only indexed main resource types are kept. A template left with no types
                        // is dropped.
                        applyOnValues.retainAll(indexedTypes);
                        if (applyOnValues.size() > 0) {
                            ContentTemplateInfo templateInfo = new ContentTemplateInfo(
                                    templateNode.getName(),
                                    (templateNode.hasProperty("j:defaultTemplate") && templateNode.getProperty("j:defaultTemplate").getBoolean()),
                                    applyOnValues,
                                    (templateNode.hasProperty("j:priority") ? templateNode.getProperty("j:priority").getLong() : 0L)
                            );
                            if (templateNode.hasProperty("j:requireLoggedUser")) {
                                templateInfo.setRequireLoggedUser(templateNode.getProperty("j:requireLoggedUser").getBoolean());
                            }
                            if (templateNode.hasProperty("j:requirePrivilegedUser")) {
                                templateInfo.setRequirePrivilegedUser(templateNode.getProperty("j:requirePrivilegedUser").getBoolean());
                            }
                            if (templateNode.hasProperty("j:invertCondition")) {
                                templateInfo.setInverseRestrictions(templateNode.getProperty("j:invertCondition").getBoolean());
                            }
                            if (templateNode.hasProperty("j:requiredMode")) {
                                templateInfo.setRequireMode(templateNode.getProperty("j:requiredMode").getString());
                            }
                            templateInfos.add(templateInfo);
                        }
                    }
                }
            }
            return templateInfos;
        });
    }

    /**
     * Gives the list of index types with their subtypes according to the type of indexed configuration
     * @return Indexed node types with their subtypes
     * @throws ESNotConfiguredException
     */
    private Set<String> getIndexedMainResourceNodeTypesWithSubtypes() throws ESNotConfiguredException {
        Set<String> baseTypes = contentIndexBuilder.getIndexedMainResourceNodeTypes();
        // Base types are copied before the loop, so they stay in the result even if the registry
        // doesn't know them.
        Set<String> allTypes = new HashSet<>(baseTypes);
        for (String baseType : baseTypes) {
            try {
                ExtendedNodeType baseNodeType = nodeTypeRegistry.getNodeType(baseType);
                allTypes.addAll(getSubNodeTypes(baseNodeType));
            } catch (NoSuchNodeTypeException e) {
                logger.warn("Node type: {} not found", baseType);
            }
        }
        return allTypes;
    }

    public Map<String, ContentTemplateInfo> resolveSiteContentTempate(RenderContext renderContext, String siteKey) {
        Map<String, List<ContentTemplateInfo>> templateInfos = getTemplateInfosPerSite(siteKey);
        Map<String, ContentTemplateInfo> mainResourceTemplate = new HashMap<>();

        // Keeps, per type, the first template in sorted order whose restrictions pass for this
        // render context. Types where none pass are left out of the result.
        for (String type : templateInfos.keySet()) {
            templateInfos.get(type)
                    .stream()
                    .filter(templateInfo -> templateInfo.checkTemplateRestrictions(renderContext))
                    .findFirst()
                    .ifPresent(templateInfo -> {
                        ContentTemplateInfo info = mainResourceTemplate.put(type, templateInfo);
                    });
        }
        return mainResourceTemplate;
    }

    /**
     * Get all subtypes of a given node types excepting ones not indexed
     * @param nodeType NodeType to find the subtypes
     * @return Subtypes of the given node types
     */
    private List<String> getSubNodeTypes(ExtendedNodeType nodeType) {
        List<String> subTypeNames = new ArrayList<>();
        for (ExtendedNodeType subType : nodeType.getSubtypesAsList()) {
            // Subtypes the content index builder marks as skipped are left out, both here and
            // wherever applyOn sets are expanded.
            if (!contentIndexBuilder.isSkippedSubTypeInMainResourceTypes(subType)) {
                subTypeNames.add(subType.getName());
            }
        }
        return subTypeNames;
    }

    /**
     * Removes all elements from the cache of indexable main resource types per site
     */
    public void flushIndexableMainResourceTypesPerSite() {
        if (indexableMainResourceTypesPerSite != null) {
            indexableMainResourceTypesPerSite.flush();
        }
    }

    public void setSelvenoSitesService(SelvenoSitesService selvenoSitesService) {
        this.selvenoSitesService = selvenoSitesService;
    }

    public void setEhCacheProvider(EhCacheProvider ehCacheProvider) {
        this.ehCacheProvider = ehCacheProvider;
    }

    public void setTemplateManagerService(SelvenoTemplateManagerService templateManagerService) {
        this.templateManagerService = templateManagerService;
    }

    public void setRenderService(RenderService renderService) {
        this.renderService = renderService;
    }

    public void setContentIndexBuilder(ContentIndexBuilder contentIndexBuilder) {
        this.contentIndexBuilder = contentIndexBuilder;
    }

    public void setNodeTypeRegistry(NodeTypeRegistry nodeTypeRegistry) {
        this.nodeTypeRegistry = nodeTypeRegistry;
    }
}
