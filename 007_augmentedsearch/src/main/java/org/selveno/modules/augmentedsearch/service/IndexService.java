/*
 * Keeps the Elasticsearch indices in line with the languages of the repository's sites and hands
 * node indexing work to the builder for each index type. Required indices are computed from the
 * site nodes under a system session and matched by base-name prefix against the indices that exist
 * on the cluster. Missing ones are created, and the result is kept in `indices`, from which read
 * and write alias names are served. Reindexing creates fresh indices with a time suffix, and
 * cleanup deletes prefixed indices that have no alias left. The Elasticsearch client, the
 * settings, the site service and both builders are injected through OSGi references.
 */
package org.selveno.modules.augmentedsearch.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.indexer.builder.ContentIndexBuilder;
import org.selveno.modules.augmentedsearch.indexer.builder.FileIndexBuilder;
import org.selveno.modules.augmentedsearch.indexer.builder.IndexBuilder;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.sites.SelvenoSitesService;
import org.json.JSONException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = IndexService.class)
public class IndexService {

    private static final Logger logger = LoggerFactory.getLogger(IndexService.class);

    private ESClientService esClientService;

    private ESSettingsService esSettingsService;

    private ContentIndexBuilder contentIndexBuilder;

    private FileIndexBuilder fileIndexBuilder;

    /**
     * Filled by the two builder reference setters in the order OSGi binds them; the node-type and
     * path methods below take the union over this list.
     */
    private List<IndexBuilder> indexBuilders = new ArrayList<>(2);

    /**
     * Besides the flag itself, this object is the lock that serialises index initialisation in
     * checkForIndices.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private SelvenoSitesService selvenoSitesService;

    /**
     * Last set of required indices, replaced as a whole once initialisation succeeds. It is empty
     * until then, so the alias getters return empty collections before the first successful check.
     */
    private Collection<IndexInfo> indices = Collections.emptyList();

    @Reference(service = ESSettingsService.class)
    private void setESSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }

    @Reference(service = ContentIndexBuilder.class)
    public void setContentIndexBuilder(ContentIndexBuilder contentIndexBuilder) {
        this.contentIndexBuilder = contentIndexBuilder;
        // Also registered in indexBuilders so the aggregate lookups include content types.
        indexBuilders.add(contentIndexBuilder);
    }

    @Reference(service = FileIndexBuilder.class)
    public void setFileIndexBuilder(FileIndexBuilder fileIndexBuilder) {
        this.fileIndexBuilder = fileIndexBuilder;
        indexBuilders.add(fileIndexBuilder);
    }

    @Reference(service = SelvenoSitesService.class)
    public void setSelvenoSitesService(SelvenoSitesService selvenoSitesService) {
        this.selvenoSitesService = selvenoSitesService;
    }

    @Reference(service = ESClientService.class)
    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    public void addIndexRequests(JCRNodeWrapper node, String language, String workspace, Set<DocWriteRequest<?>> requests, Set<DocWriteRequest<?>> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding index requests for node {} in language {} under workspace {}", node.getPath(), language, workspace);
        }
        // The builder is chosen by the node's index type through getIndexBuilder: FILE goes to the
        // file builder, any other type to the content builder. The builder fills the caller's two
        // request sets.
        final IndexBuilder builder = getIndexBuilder(Utils.getIndexType(node));
        builder.addIndexRequests(node, language, workspace, requests, requestsAfterAdd);
    }

    Map<String, IndexInfo> calculateRequiredIndices() throws RepositoryException {
        // Runs the calculation with a system session, so sites are read without depending on the
        // caller's session.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(new IndexCalculationCallback());
    }

    /**
     * Initialises at most once unless forced, all under the lock on initialized. If
     * initializeIndices throws, the flag stays false, so the next call tries again.
     */
    public void checkForIndices(boolean force) {
        synchronized (initialized) {
            if (force) {
                // Forcing clears the flag so the block below runs even after a successful earlier
                // initialisation.
                initialized.set(false);
            }
            if (!initialized.get()) {
                logger.info("Initializing indices...");
                try {
                    initializeIndices();
                    // Set only after initializeIndices returns, including when it returns early
                    // because no indices are required.
                    initialized.set(true);
                } catch (RepositoryException | ESNotConnectedException | ESNotConfiguredException e) {
                    logger.error("Error initializing indices");
                    throw new SelvenoRuntimeException(e);
                }
                logger.info("... done initialization of indices");
            }
        }
    }

    /**
     * Pairs an Elasticsearch index name with its suffix after the last "__", used by cleanup to
     * group indices into delete requests.
     */
    private static class IndicesName {
        private String indexesName;
        private String timestamp;

        public IndicesName(String indicesName) {
            this.indexesName = indicesName;
            // For example, "abc__en__123" yields the suffix "123".
            this.timestamp = StringUtils.substringAfterLast(indicesName, "__");
        }

        public String getIndexesName() {
            return indexesName;
        }

        public String getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return indexesName;
        }
    }

    public void cleanupIndices() {
        esClientService.doWriteInElasticSearch(new CleanUpCallback());
    }

    protected void createIndices(Map<String, IndexInfo> indicesToCreate, boolean withAliases) {
        // Keeps only entries whose IndexInfo prefix equals the current settings prefix; if none
        // remain, nothing is sent to Elasticsearch.
        final Map<String, IndexInfo> indicesForBuilder = indicesToCreate.entrySet().stream().filter(e -> getIndicesPrefix().equals(e.getValue().getPrefix())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        if (indicesForBuilder.isEmpty()) {
            return;
        }
        logger.info("Creating {} indices for builder: {}", indicesForBuilder.size(), indicesForBuilder.values());

        esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Object>() {
            @Override
            protected Object doInES(RestHighLevelClient client) {
                for (Map.Entry<String, IndexInfo> entry : indicesForBuilder.entrySet()) {
                    IndexInfo indexInfo = entry.getValue();
                    ESConstants.IndexType indexType = indexInfo.getIndexType();
                    IndexBuilder indexBuilder = getIndexBuilder(indexType);
                    logger.info("Creating index {}", indexInfo);
                    try {
                        GetAliasesRequest aliases = new GetAliasesRequest()
                                .indicesOptions(getIndicesOptions())
                                .aliases(indexInfo.getReadAlias(), indexInfo.getWriteAlias());
                        // Looks up the index's read and write aliases with the shared indices
                        // options before creating the index.
                        boolean doAliasesExists = client.indices().existsAlias(aliases, RequestOptions.DEFAULT);
                        // Aliases are attached when the caller asks for them or when the alias
                        // lookup finds none. Reindexing therefore gets aliases only for indices
                        // that have none yet, while initialisation always gets them.
                        indexBuilder.createIndex(entry.getKey(), indexInfo, withAliases || !doAliasesExists, client);
                    } catch (ResourceAlreadyExistsException e) {
                        // An index that already exists is logged and skipped, and the loop goes on
                        // with the rest. Any of the other listed exceptions ends the whole loop as
                        // a runtime exception.
                        logger.warn("Index {} already exists!", e.getIndex(), e);
                    } catch (ESNotConfiguredException | IOException | JSONException e) {
                        throw new SelvenoRuntimeException(e);
                    }
                }
                return null;
            }
        });
    }

    /**
     * FILE maps to the file builder; every other index type, content included, maps to the content
     * builder.
     */
    public IndexBuilder getIndexBuilder(ESConstants.IndexType indexType) {
        switch (indexType) {
            case FILE:
                return fileIndexBuilder;
            default:
                return contentIndexBuilder;
        }
    }

    /**
     * Builds one new index name per known IndexInfo, all with the same millisecond suffix. Base
     * name "x" at time 1234 gives "x__1234". The map is returned so the caller knows the concrete
     * names to fill.
     */
    public Map<String, IndexInfo> createIndicesForReindexing() {
        Map<String, IndexInfo> indicesToCreate = new HashMap<>();
        final long time = System.currentTimeMillis();
        for (IndexInfo info : getIndices()) {
            indicesToCreate.put(info.getBaseName() + "__" + time, info);
        }
        logger.info("Will create {} indices for re-indexing content", indicesToCreate.size());

        // Passing false attaches aliases only to indices whose aliases do not exist yet.
        createIndices(indicesToCreate, false);

        return indicesToCreate;
    }

    protected void deleteIndices(Set<IndexInfo> indicesToRemove, RestHighLevelClient client) {
        if (!indicesToRemove.isEmpty()) {
            // Each base name becomes a wildcard, so one request removes every suffixed index of
            // that base.
            DeleteIndexRequest request = new DeleteIndexRequest(indicesToRemove.stream().map(index -> index.getBaseName() + "*").toArray(String[]::new));
            try {
                client.indices().delete(request, RequestOptions.DEFAULT);
            } catch (IOException ex) {
                // A failed delete is logged only at debug level and not rethrown, so the
                // initialisation that called it carries on.
                logger.debug("Index deletion failed due to: {}", ex.getMessage());
            }
        }
    }

    public Set<IndexInfo> getExistingIndices(RestHighLevelClient client, Collection<IndexInfo> values) {
        // Asks for all required indices in one request by joining wildcard patterns with commas,
        // for example "a*,b*".
        GetIndexRequest getIndexRequest = new GetIndexRequest(values.stream().map(indexInfo -> indexInfo.getBaseName() + "*").collect(Collectors.joining(",")));
        getIndexRequest.indicesOptions(getIndicesOptions());

        List<String> existingIndices;
        try {
            existingIndices = Arrays.asList(client.indices().get(getIndexRequest, RequestOptions.DEFAULT).getIndices());
        } catch (IOException e) {
            throw new SelvenoRuntimeException("Failed to retrieve indices due to: " + e.getMessage(), e);
        }
        // An IndexInfo counts as existing when any remote index name starts with its base name, so
        // a suffixed copy such as "a__1234" matches base "a".
        return values.stream().filter(indexInfo -> existingIndices.stream().anyMatch(s -> s.startsWith(indexInfo.getBaseName()))).collect(Collectors.toSet());
    }

    /**
     * Shared by the alias-existence and index-existence lookups so both resolve names in the same
     * way.
     */
    private static IndicesOptions getIndicesOptions() {
        return IndicesOptions.fromOptions(false, true, true, false, false, false, true, true, true);
    }

    /**
     * Union across both builders; the set removes types that more than one builder reports.
     */
    public Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException {
        Set<String> result = new HashSet<>();
        for (IndexBuilder ib : indexBuilders) {
            result.addAll(ib.getIndexedMainResourceNodeTypes());
        }
        return result;
    }

    public Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException {
        Set<String> result = new HashSet<>();
        for (IndexBuilder ib : indexBuilders) {
            result.addAll(ib.getIndexedSubNodeTypes());
        }
        return result;
    }

    /**
     * Collects the paths from every builder, with duplicate paths collapsed by the set.
     */
    public Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        Set<String> result = new HashSet<>();
        for (IndexBuilder ib : indexBuilders) {
            result.addAll(ib.getNodePathsToIndex(node));
        }
        return result;
    }

    /**
     * The index argument is not used here; the lookup always goes to the content builder.
     */
    public JCRNodeWrapper getParentDisplayableNode(JCRNodeWrapper nestedNode, String index) throws ESNotConfiguredException {
        return contentIndexBuilder.getMainResourceNode(nestedNode);
    }

    public String getIndicesPrefix() {
        // Read from settings on each call, so a changed prefix is used at once. Prefix "p" gives
        // "p__".
        return esSettingsService.getElasticsearchPrefix() + "__";
    }

    public Collection<IndexInfo> getIndices() {
        // Returns a copy, so callers cannot change the stored collection.
        return new ArrayList<>(indices);
    }

    public Collection<String> getWriteIndices() {
        return indices.stream().map(IndexInfo::getWriteAlias).collect(Collectors.toSet());
    }

    private Stream<IndexInfo> getFilteredIndices(String[] languages) {
        return indices.stream()
                .filter(indexInfo -> getIndicesPrefix().equals(indexInfo.getPrefix()))
                .filter(indexInfo -> indexInfo.matches(languages));
    }

    public Collection<String> getReadIndices(String... languages) {
        // Read aliases are derived from the prefix and languages alone, not from the known
        // indices, so they are returned even for a language with no index.
        if (languages == null || languages.length == 0) {
            throw new IllegalArgumentException("Languages are not defined. Unable to calculate read indices list.");
        }
        return Arrays.stream(languages).map(lang -> IndexInfo.getReadAlias(getIndicesPrefix(), lang)).collect(Collectors.toSet());
    }

    public Collection<String> getWriteIndices(String... languages) {
        // Unlike the read variant, this filters the known indices by the current prefix and by
        // IndexInfo.matches, and does not reject empty input.
        return getFilteredIndices(languages).map(IndexInfo::getWriteAlias).collect(Collectors.toSet());
    }

    private void initializeIndices() throws RepositoryException, ESNotConnectedException, ESNotConfiguredException {
        Map<String, IndexInfo> requiredIndices = calculateRequiredIndices();
        // With no site needing an index, nothing is compared or created and indices keeps its
        // previous value.
        if (requiredIndices.isEmpty()) {
            logger.info("We have no sites yet, no indexes are required");
            return;
        }
        logger.info("Calculated {} required indices: {}", requiredIndices.size(), requiredIndices.values());

        // Only base names that are required are queried, so remote indices under other base names
        // never appear here.
        Set<IndexInfo> existingIndexes = esClientService.doReadInElasticSearch(new ESClientService.ESCallback<Set<IndexInfo>>() {
            @Override
            protected Set<IndexInfo> doInES(RestHighLevelClient client) {
                return getExistingIndices(client, requiredIndices.values());
            }
        });
        logger.info("Collected {} existing (remote) indices: {}", existingIndexes.size(), existingIndexes);

        // Required entries with no matching remote index are the ones to create, keyed by the
        // names built during the calculation.
        Map<String, IndexInfo> indicesToCreate = requiredIndices.entrySet().stream().filter(e -> !existingIndexes.contains(e.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Set<IndexInfo> indicesToRemove = existingIndexes.stream().filter(e -> !requiredIndices.containsValue(e)).collect(Collectors.toSet());

        if (indicesToCreate.isEmpty() && indicesToRemove.isEmpty()) {
            logger.info("Indices are up-to-date");
        } else {
            performOperationOnIndices(indicesToCreate, indicesToRemove);
        }

        // Keeps a view of the values of the computed map, which is not touched again once this
        // method returns.
        this.indices = requiredIndices.values();
    }

    private void performOperationOnIndices(Map<String, IndexInfo> indicesToCreate, Set<IndexInfo> indicesToRemove) {
        // Creation runs before deletion, each in its own write callback.
        createIndices(indicesToCreate, true);

        esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Boolean>() {
            @Override
            protected Boolean doInES(RestHighLevelClient client) {
                deleteIndices(indicesToRemove, client);
                return true;
            }
        });
    }

    /**
     * A language change can add or remove required indices, so the check is forced to run again.
     */
    public void siteLanguagesChanged() throws ESNotConnectedException, RepositoryException, ESNotConfiguredException {
        logger.info("Site languages have changed");
        checkForIndices(true);
    }

    /**
     * Deletes every index under the current prefix that has no alias, sending one delete request
     * per time suffix. It returns false only when the index list cannot be read.
     */
    private class CleanUpCallback extends ESClientService.ESCallback<Boolean> {
        @Override
        protected Boolean doInES(RestHighLevelClient client) {
            Set<IndicesName> indicesToDelete = new HashSet<>();
            try {
                Map<String, List<AliasMetadata>> aliases = client.indices().get(new GetIndexRequest(getIndicesPrefix() + "*"), RequestOptions.DEFAULT).getAliases();
                for (Map.Entry<String, List<AliasMetadata>> entry : aliases.entrySet()) {
                    String indexName = entry.getKey();
                    // An index without any alias is treated as left over, for example from an
                    // earlier reindexing run.
                    if (entry.getValue().isEmpty() && indexName.startsWith(getIndicesPrefix())) {
                        indicesToDelete.add(new IndicesName(indexName));
                    }
                }
                logger.info("Collected {} old indices which will be deleted: {}", indicesToDelete.size(), indicesToDelete);
            } catch (IOException ex) {
                logger.error("Failed to retrieve indices for deletion due to: {}", ex.getMessage(), ex);
                return false;
            }

            // Indices that share a time suffix go into the same delete request.
            Map<String, List<IndicesName>> collectByTimestamp = indicesToDelete.stream().collect(Collectors.groupingBy(IndicesName::getTimestamp));
            for (List<IndicesName> indicesNames : collectByTimestamp.values()) {
                String[] indicesArray = indicesNames.stream().map(indicesName -> indicesName.indexesName).toArray(String[]::new);
                try {
                    DeleteIndexRequest request = new DeleteIndexRequest(indicesArray);
                    client.indices().delete(request, RequestOptions.DEFAULT);
                } catch (IOException ex) {
                    // A failed group is logged and the loop moves on, so the remaining groups are
                    // still deleted and the result stays true.
                    logger.error("Failed to delete some indices {} due to: {}", indicesArray, ex.getMessage(), ex);
                }
            }
            return true;
        }
    }

    /**
     * Builds the map of required indices from every site except "systemsite" that has a
     * "j:languages" property. All keys come from one timestamp taken at the start.
     */
    private class IndexCalculationCallback implements JCRCallback<Map<String, IndexInfo>> {
        @Override
        public Map<String, IndexInfo> doInJCR(JCRSessionWrapper session) throws RepositoryException {
            Map<String, IndexInfo> result = new HashMap<>();

            long timestamp = System.currentTimeMillis();

            for (JCRSiteNode site : selvenoSitesService.getSitesNodeList(session)) {
                // The site with key "systemsite" is skipped and gets no index.
                boolean isSystemSite = StringUtils.equals(site.getSiteKey(), "systemsite");
                if (isSystemSite) {
                    continue;
                }
                final String indexPrefix = getIndicesPrefix();
                if (site.hasProperty("j:languages")) {
                    Set<String> languages = Utils.getPropertyValuesAsSet(site,
                            "j:languages");
                    Set<String> inactiveLiveLanguages = Utils.getPropertyValuesAsSet(site,
                            "j:inactiveLiveLanguages");

                    for (String language : languages) {
                        // When getKey returns a key already in the map, the later put replaces the
                        // earlier entry, so the map holds one entry per distinct key across all
                        // sites.
                        final IndexInfo editIndex = new IndexInfo(indexPrefix, language);
                        result.put(editIndex.getKey(timestamp), editIndex);

                        // A language listed in "j:inactiveLiveLanguages" gets only the first
                        // entry, with no live entry.
                        if (!inactiveLiveLanguages.contains(language)) {
                            final IndexInfo liveIndex = new IndexInfo(indexPrefix, language);
                            result.put(liveIndex.getKey(timestamp), liveIndex);
                        }
                    }

                    // Each site with languages also adds one entry built with the FILE type's name
                    // in place of a language.
                    final IndexInfo fileIndexInfo = new IndexInfo(indexPrefix, ESConstants.IndexType.FILE.getType());
                    result.put(fileIndexInfo.getKey(timestamp), fileIndexInfo);
                }
            }

            return result;
        }
    }
}
