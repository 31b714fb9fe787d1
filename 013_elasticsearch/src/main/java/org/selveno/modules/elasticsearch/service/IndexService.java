/*
 * Keeps Elasticsearch indices in step with the sites in the content repository and tells callers
 * which index names to read from or write to. initializeIndices works out the required indices
 * from each site's languages and from the prefix of each IndexBuilder. It then reads the indices
 * the cluster already holds, has the builders create the missing ones with aliases, deletes those
 * no longer required, and stores the required set in the indices field. The write lookups and
 * getIndices depend on that field, so they reflect only the last successful initialization.
 * Bundle, site-module and configuration events flush the resolver's per-site cache, while a
 * language change forces a full re-initialization.
 */
package org.selveno.modules.elasticsearch.service;

import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.index.IndexNotFoundException;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.ESNotConnectedException;
import org.selveno.modules.elasticsearch.service.client.ESClientService;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.sites.SelvenoSitesService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators arrive through setters. Those setters must have run before the other methods,
 * since most of them dereference indexBuilders, esClientService or the resolver without a null
 * check.
 */
class IndexService implements BundleListener, BundleContextAware {
    private static final Logger logger = LoggerFactory.getLogger(IndexService.class);

    private BundleContext bundleContext;

    private ESClientService esClientService;

    /**
     * Each builder owns one index name prefix. The order of this list decides which builder
     * getParentDisplayableNode picks when several prefixes match a name.
     */
    private List<IndexBuilder> indexBuilders;

    /**
     * A null or empty typeKeys means no type filter, so every builder qualifies. Otherwise the
     * builder's type key must equal one of the entries.
     */
    private static boolean canHandle(IndexBuilder indexBuilder, String[] typeKeys) {
        return typeKeys == null || typeKeys.length == 0 ||
                ArrayUtils.contains(typeKeys, indexBuilder.getTypeKey());
    }

    /**
     * Serves both as the flag and as the monitor in checkForIndices. Concurrent checks therefore
     * run one at a time, and threads that waited see true and skip the work.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private SelvenoSitesService selvenoSitesService;

    private ContentTemplateResolver contentTemplateResolver;

    /**
     * Stays empty until the first successful initializeIndices, and is replaced as a whole rather
     * than changed in place.
     */
    private Collection<IndexInfo> indices = Collections.emptyList();

    /**
     * All builders fill the same two request sets. If one builder throws, the loop stops and the
     * requests already added by earlier builders stay in the sets.
     */
    public void addIndexRequests(JCRNodeWrapper node, String language, String workspace, Set<UpdateRequest> requests, Set<UpdateRequest> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        for (IndexBuilder indexBuilder : indexBuilders) {
            indexBuilder.addIndexRequests(node, language, workspace, requests, requestsAfterAdd);
        }
    }

    @Override
    public void bundleChanged(BundleEvent bundleEvent) {
        // A null event or bundle is ignored. Only Selveno module bundles flush the per-site resource
        // type cache.
        Bundle bundle = bundleEvent != null ? bundleEvent.getBundle() : null;
        if (bundle != null && BundleUtils.isSelvenoModuleBundle(bundle)) {
            logger.info("Bundle {} state changed", BundleUtils.getDisplayName(bundle));
            contentTemplateResolver.flushIndexableMainResourceTypesPerSite();
        }
    }

    /**
     * Only the resolver cache is flushed; existing indices are not recalculated here, unlike
     * siteLanguagesChanged.
     */
    public void siteModulesChanged() {
        logger.info("Site modules have changed");
        contentTemplateResolver.flushIndexableMainResourceTypesPerSite();
    }

    public void esConfigUpdated() {
        logger.info("ES config have been updated");
        contentTemplateResolver.flushIndexableMainResourceTypesPerSite();
    }

    /**
     * Each key is the base name plus "__" plus one timestamp T shared by the whole computation, so
     * a put with an equal key replaces the earlier entry. For a site with languages en and fr,
     * where fr is inactive in live, each builder adds three entries: default/en, default/fr and
     * live/en.
     */
    private Map<String, IndexInfo> calculateRequiredIndices() throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Map<String, IndexInfo>>() {
            @Override
            public Map<String, IndexInfo> doInJCR(JCRSessionWrapper session) throws RepositoryException {
                Map<String, IndexInfo> result = new HashMap<>();
                // The timestamp is read once so that every key from this run carries the same
                // suffix.
                long time = System.currentTimeMillis();

                for (JCRSiteNode site : selvenoSitesService.getSitesNodeList(session)) {
                    // The system site and sites without the languages property get no indices.
                    if (StringUtils.equals(site.getSiteKey(), "systemsite") || !site.hasProperty("j:languages")) {
                        continue;
                    }
                    Set<String> languages = Utils.getPropertyValuesAsSet(site, "j:languages");
                    // A site without the property has no inactive live languages, so each of its
                    // languages gets a live index.
                    Set<String> inactiveLiveLanguages = site.hasProperty("j:inactiveLiveLanguages")
                            ? Utils.getPropertyValuesAsSet(site, "j:inactiveLiveLanguages") : Collections.<String>emptySet();

                    for (IndexBuilder builder : indexBuilders) {
                        for (String language : languages) {
                            IndexInfo editIndex = new IndexInfo(builder.getIndicesPrefix(), "default", language);
                            result.put(editIndex.getBaseName() + "__" + time, editIndex);
                            if (!inactiveLiveLanguages.contains(language)) {
                                IndexInfo liveIndex = new IndexInfo(builder.getIndicesPrefix(), "live", language);
                                result.put(liveIndex.getBaseName() + "__" + time, liveIndex);
                            }
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * force clears the flag so that initialization runs again even after an earlier success. The
     * flag is set only after initializeIndices returns, so a failure of any kind leaves it false
     * and the next call retries. Checked failures are logged and rethrown wrapped in
     * SelvenoRuntimeException.
     */
    public void checkForIndices(boolean force) {
        synchronized (initialized) {
            if (force) {
                initialized.set(false);
            }
            if (!initialized.get()) {
                logger.info("Initializing indices...");
                try {
                    initializeIndices();
                    initialized.set(true);
                } catch (RepositoryException | ESNotConnectedException e) {
                    logger.error("Error initializing indices", e);
                    throw new SelvenoRuntimeException(e);
                }
                logger.info("... done initialization of indices");
            }
        }
    }

    /**
     * Deletes each cluster index that has no alias and whose name starts with a builder prefix.
     * Indices that have any alias or another name are left alone.
     */
    public void cleanupIndices() {
        esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Boolean>() {
            @Override
            protected Boolean doInES(TransportClient client) {
                Set<String> indicesToDelete = new HashSet<>();

                // The full cluster metadata is read once; deletions below work from this snapshot.
                ImmutableOpenMap<String, IndexMetaData> m = client.admin().cluster().prepareState().execute().actionGet().getState().getMetaData().getIndices();
                for (ObjectCursor<IndexMetaData> cursor : m.values()) {
                    IndexMetaData indexMetaData = cursor.value;
                    if (indexMetaData.getAliases().isEmpty()) {
                        boolean ours = false;
                        for (IndexBuilder builder : indexBuilders) {
                            // The match is a plain startsWith, so a prefix that begins another
                            // builder's prefix also claims that builder's indices.
                            if (indexMetaData.getIndex().getName().startsWith(builder.getIndicesPrefix())) {
                                ours = true;
                                break;
                            }
                        }
                        if (ours) {
                            indicesToDelete.add(indexMetaData.getIndex().getName());
                        }
                    }
                }
                logger.info("Collected {} old indices which will be deleted: {}", indicesToDelete.size(), indicesToDelete);
                for (String index : indicesToDelete) {
                    try {
                        client.admin().indices().prepareDelete(index).execute().actionGet();
                    } catch (IndexNotFoundException e) {
                        logger.debug("Index {} had already been deleted.", e.getIndex());
                    }
                }
                return null;
            }
        });
    }

    /**
     * Each builder receives only the entries whose IndexInfo prefix equals its own, and entries
     * matching no builder are never created. A checked failure is wrapped and stops the loop, so
     * later builders create nothing.
     */
    protected void createIndices(Map<String, IndexInfo> indicesToCreate, boolean withAliases) {
        for (IndexBuilder builder : indexBuilders) {
            Map<String, IndexInfo> indicesForBuilder = indicesToCreate.entrySet().stream()
                    .filter(e -> builder.getIndicesPrefix().equals(e.getValue().getPrefix()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            if (!indicesForBuilder.isEmpty()) {
                logger.info("Creating {} indices for builder with prefix {}: {}", indicesForBuilder.size(),
                        builder.getIndicesPrefix(), indicesForBuilder.values());
                try {
                    builder.createIndices(indicesForBuilder, withAliases);
                } catch (RepositoryException | ESNotConnectedException | ESNotConfiguredException e) {
                    throw new SelvenoRuntimeException(e);
                }
            }
        }
    }

    /**
     * A fresh timestamp gives the new physical names a different suffix from the current ones. The
     * source is the indices field, so before initialization this creates nothing and returns an
     * empty map. The returned keys tell the caller which new names to fill.
     */
    public Map<String, IndexInfo> createIndicesForReindexing() {
        Map<String, IndexInfo> indicesToCreate = new HashMap<>();
        long time = System.currentTimeMillis();
        // Equal base names collapse to one key here, since all keys share the same timestamp.
        for (IndexInfo info : getIndices()) {
            indicesToCreate.put(info.getBaseName() + "__" + time, info);
        }
        logger.info("Will create {} indices for re-indexing content", indicesToCreate.size());
        // new indices are created without aliases before re-indexing
        createIndices(indicesToCreate, false);

        return indicesToCreate;
    }

    /**
     * Issues one wildcard delete per IndexInfo. A missing index is only logged at debug, so the
     * loop continues.
     */
    protected void deleteIndices(Set<IndexInfo> indicesToRemove, TransportClient client) {
        for (IndexInfo index : indicesToRemove) {
            try {
                // The delete targets the physical indices of the IndexInfo (its base name and any timestamp).
                client.admin().indices().prepareDelete(index.getBaseName() + "__*").execute().actionGet();
                logger.info("Removed index {}", index);
            } catch (IndexNotFoundException e) {
                logger.debug("Index {} had already been deleted.", e.getIndex());
            }
        }
    }

    /**
     * Rebuilds IndexInfo values from cluster index names, using only the first two "__"-separated
     * parts after the prefix. Names that differ only after those parts collapse into one set
     * element. A name that matches several prefixes is parsed once per matching builder.
     */
    private Set<IndexInfo> getExistingIndices(TransportClient client) {
        Set<IndexInfo> existing = new HashSet<>();
        String[] remoteIndices = client.admin().cluster().prepareState().execute().actionGet().getState().getMetaData().getConcreteAllIndices();
        for (IndexBuilder builder : indexBuilders) {
            String prefix = builder.getIndicesPrefix();
            for (String index : remoteIndices) {
                if (StringUtils.startsWith(index, prefix)) {
                    // the part after the prefix holds workspace and language separated by "__"
                    String[] splitedIndex = StringUtils.splitByWholeSeparator(StringUtils.substringAfter(index, prefix), "__");
                    existing.add(new IndexInfo(prefix, splitedIndex[0], splitedIndex[1]));
                }
            }
        }
        return existing;
    }

    public List<IndexBuilder> getIndexBuilders() {
        return indexBuilders;
    }

    /**
     * The types of all builders are merged into one set, so a type shared by several builders
     * appears once.
     */
    public Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException {
        Set<String> indexedNodeTypes = new HashSet<>();
        for (IndexBuilder indexBuilder : indexBuilders) {
            indexedNodeTypes.addAll(indexBuilder.getIndexedMainResourceNodeTypes());
        }
        return indexedNodeTypes;
    }

    public Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException {
        Set<String> indexedNodeTypes = new HashSet<>();
        for (IndexBuilder indexBuilder : indexBuilders) {
            indexedNodeTypes.addAll(indexBuilder.getIndexedSubNodeTypes());
        }
        return indexedNodeTypes;
    }

    /**
     * Paths from all builders are merged, and duplicates collapse. The first builder exception
     * aborts the whole call.
     */
    public Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        Set<String> nodePathsToIndex = new HashSet<>();
        for (IndexBuilder indexBuilder : indexBuilders) {
            nodePathsToIndex.addAll(indexBuilder.getNodePathsToIndex(node));
        }
        return nodePathsToIndex;
    }

    /**
     * Picks the first builder in list order whose prefix starts the index name. The result is null
     * when no builder matches.
     */
    public JCRNodeWrapper getParentDisplayableNode(JCRNodeWrapper nestedNode, String index) throws ESNotConfiguredException {
        Optional<IndexBuilder> indexBuilder = indexBuilders.stream()
                .filter(builder -> index.startsWith(builder.getIndicesPrefix()))
                .findFirst();
        if (indexBuilder.isPresent()) {
            return indexBuilder.get().getMainResourceNode(nestedNode);
        }
        return null;
    }

    public Collection<IndexInfo> getIndices() {
        return indices;
    }

    /**
     * Returns one write alias per current IndexInfo. The set drops duplicates.
     */
    public Collection<String> getWriteIndices() {
        return indices.stream().map(IndexInfo::getWriteAlias).collect(Collectors.toSet());
    }

    /**
     * An IndexInfo passes when a builder that survives the type filter has exactly its prefix and
     * IndexInfo.matches accepts the workspace and languages.
     */
    private Stream<IndexInfo> getFilteredIndices(String[] typeKeys, String workspace, String[] languages) {
        return indices.stream()
                        .filter(indexInfo -> indexBuilders.stream()
                                        .filter(builder -> canHandle(builder, typeKeys))
                                        .anyMatch(builder -> builder.getIndicesPrefix().equals(indexInfo.getPrefix())))
                        .filter(indexInfo -> indexInfo.matches(workspace, languages));
    }

    /**
     * Built from the builders rather than from the indices field, so names come back even before
     * initialization. The result is one read alias per qualifying builder and language; two
     * builders and two languages give up to four names.
     */
    public Collection<String> getReadIndices(String[] typeKeys, String workspace, String... languages) {
        if (languages == null || languages.length == 0) {
            throw new IllegalArgumentException("Languages are not defined. Unable to calculate read indices list.");
        }
        if (workspace == null) {
            throw new IllegalArgumentException("Workspace is not defined. Unable to calculate read indices list.");
        }
        return indexBuilders.stream()
                        .filter(builder -> canHandle(builder, typeKeys))
                        .flatMap(builder -> Arrays.stream(languages)
                                        .map(lang -> IndexInfo.getReadAlias(builder.getIndicesPrefix(), workspace, lang)))
                        .collect(Collectors.toSet());
    }

    /**
     * Unlike getReadIndices, workspace and languages are not checked here; their handling rests on
     * IndexInfo.matches.
     */
    public Collection<String> getWriteIndices(String[] typeKeys, String workspace, String... languages) {
        return getFilteredIndices(typeKeys, workspace, languages)
                .map(IndexInfo::getWriteAlias)
                .collect(Collectors.toSet());
    }

    private void initializeIndices() throws RepositoryException, ESNotConnectedException {
        Map<String, IndexInfo> requiredIndices = calculateRequiredIndices();
        // Returning here keeps the previous value of the indices field, and checkForIndices still
        // marks the service as initialized.
        if (requiredIndices.isEmpty()) {
            logger.info("We have no sites yet, no indexes are required");
            return;
        }
        logger.info("Calculated {} required indices: {}", requiredIndices.size(), requiredIndices.values());

        // The existing set is read through a read callback before any change is made.
        Set<IndexInfo> existingIndexes = esClientService.doReadInElasticSearch(new ESClientService.ESCallback<Set<IndexInfo>>() {
            @Override
            protected Set<IndexInfo> doInES(TransportClient client) {
                return getExistingIndices(client);
            }
        });

        logger.info("Collected {} existing (remote) indices: {}", existingIndexes.size(), existingIndexes);

        // The comparison uses IndexInfo values, not map keys, because every run produces keys with
        // a new timestamp. A required IndexInfo already in the cluster is therefore not created
        // again.
        Map<String, IndexInfo> indicesToCreate = requiredIndices.entrySet().stream()
                .filter(e -> !existingIndexes.contains(e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Set<IndexInfo> indicesToRemove = existingIndexes.stream()
                .filter(e -> !requiredIndices.containsValue(e))
                .collect(Collectors.toSet());

        // The field is updated in both branches. If creation or deletion throws, this assignment
        // is skipped and the old value remains.
        if (indicesToCreate.isEmpty() && indicesToRemove.isEmpty()) {
            logger.info("Indices are up-to-date");
        } else {
            performOperationOnIndices(indicesToCreate, indicesToRemove);
        }

        this.indices = requiredIndices.values();
    }

    /**
     * Creation runs first, so a creation failure means nothing is deleted.
     */
    private void performOperationOnIndices(Map<String, IndexInfo> indicesToCreate, Set<IndexInfo> indicesToRemove) {
        createIndices(indicesToCreate, true);

        esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Boolean>() {
            @Override
            protected Boolean doInES(TransportClient client) {
                deleteIndices(indicesToRemove, client);
                return null;
            }
        });
    }

    /**
     * Needs bundleContext to be set first, since both removing and adding the listener use it.
     */
    public void registerBundleListener() {
        unregisterBundleListener();
        logger.info("Registering bundle listener");
        bundleContext.addBundleListener(this);
    }

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    public void setIndexBuilders(List<IndexBuilder> indexBuilders) {
        this.indexBuilders = indexBuilders;
    }

    public void setSelvenoSitesService(SelvenoSitesService selvenoSitesService) {
        this.selvenoSitesService = selvenoSitesService;
    }

    public void setContentTemplateResolver(ContentTemplateResolver contentTemplateResolver) {
        this.contentTemplateResolver = contentTemplateResolver;
    }

    /**
     * Forcing re-initialization creates indices for added languages and deletes those of removed
     * ones. Failures arrive as SelvenoRuntimeException from checkForIndices.
     */
    public void siteLanguagesChanged() throws ESNotConnectedException, RepositoryException, ESNotConfiguredException {
        logger.info("Site languages have changed");
        checkForIndices(true);
    }

    public void unregisterBundleListener() {
        logger.info("Unregistering bundle listener");
        bundleContext.removeBundleListener(this);
    }
}
