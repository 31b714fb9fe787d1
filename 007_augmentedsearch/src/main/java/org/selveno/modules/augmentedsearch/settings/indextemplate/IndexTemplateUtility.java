/*
 * Builds the Elasticsearch index templates for indices whose names start with a configured prefix,
 * and sizes the shard and replica settings those templates use. createShardsAndReplicasTemplate
 * puts two component templates, one holding a replica count and one holding a shard count. Where
 * the config gives -1 it derives each count from cluster health, data-node heap, the store sizes
 * of existing prefixed indices, or repository-based size estimates. createIndexTemplate then puts
 * a general and a file-specific composable template, both composing those two components by name,
 * so the components should already exist when it runs. The getters at the end read the stored
 * counts back from the cluster.
 */
package org.selveno.modules.augmentedsearch.settings.indextemplate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetComponentTemplatesRequest;
import org.elasticsearch.client.indices.GetComponentTemplatesResponse;
import org.elasticsearch.client.indices.IndexTemplatesExistRequest;
import org.elasticsearch.client.indices.PutComponentTemplateRequest;
import org.elasticsearch.client.indices.PutComposableIndexTemplateRequest;
import org.elasticsearch.cluster.metadata.ComponentTemplate;
import org.elasticsearch.cluster.metadata.ComposableIndexTemplate;
import org.elasticsearch.cluster.metadata.Template;
import org.elasticsearch.common.settings.Settings;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.service.IndexService;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.util.JSONHelper;
import org.selveno.modules.elasticsearchconnector.rest.ElasticRestHighLevelClient;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.query.QueryResultWrapper;
import org.selveno.services.sites.SelvenoSitesService;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for creating related ElasticSearch templates.
 */
public class IndexTemplateUtility {
    private static final Logger logger = LoggerFactory.getLogger(IndexTemplateUtility.class);

    /**
     * These are suffixes, not full names: each is appended to the prefix, so prefix "as" gives
     * "as-index-template" and "as-number-of-shards".
     */
    public static final String SELVENO_INDEX_TEMPLATE_NAME = "-index-template";
    public static final String SELVENO_INDEX_FILE_TEMPLATE_NAME = "-file-index-template";
    public static final String SELVENO_SHARDS_TEMPLATE_COMPONENT = "-number-of-shards";
    public static final String SELVENO_REPLICAS_TEMPLATE_COMPONENT = "-number-of-replicas";

    /**
     * The file template uses this value plus one, so an index matching both patterns takes its
     * settings from the file template, since Elasticsearch applies only the highest-priority
     * matching composable template.
     */
    private static final long SELVENO_INDEX_TEMPLATE_PRIORITY = 200;

    private static final long SELVENO_INDEX_TEMPLATE_VERSION = 1;

    private IndexTemplateUtility() {
        // empty constructor
    }

    /**
     * Creates indexTemplate for provided prefix and ESConfig
     * @param client elasticsearch client
     * @param prefix elasticsearch prefix
     * @param config ESConfig
     * @return true if the template already exists or elasticsearch returned the 'acknowledged' flag
     * @throws IOException on communication errors with elasticsearch
     */
    public static boolean createIndexTemplate(RestHighLevelClient client, String prefix, ESConfig config)
            throws IOException {
        // Only the general template's name is checked, so the file template is not put again on
        // this path.
        IndexTemplatesExistRequest request = new IndexTemplatesExistRequest(new String[]{prefix + SELVENO_INDEX_TEMPLATE_NAME});
        boolean exists = client.indices().existsTemplate(request, RequestOptions.DEFAULT);
        if (exists) {
            return true;
        }
        PutComposableIndexTemplateRequest createRequest = new PutComposableIndexTemplateRequest().name(prefix + SELVENO_INDEX_TEMPLATE_NAME);
        Map<String, Object> meta = new HashMap<>();
        // The same metadata map is attached to both templates.
        meta.put("description", "Selveno Augmented Search Index Templates");

        // The pattern prefix* also matches the file indices, which is why the file template below
        // needs the higher priority to take precedence.
        ComposableIndexTemplate template = new ComposableIndexTemplate.Builder()
                .indexPatterns(Collections.singletonList(prefix + "*"))
                .priority(SELVENO_INDEX_TEMPLATE_PRIORITY)
                .version(SELVENO_INDEX_TEMPLATE_VERSION)
                .componentTemplates(Arrays.asList(prefix + SELVENO_REPLICAS_TEMPLATE_COMPONENT, prefix + SELVENO_SHARDS_TEMPLATE_COMPONENT))
                .metadata(meta)
                .build();
        createRequest.indexTemplate(template);

        AcknowledgedResponse createTemplateResponse = client.indices().putIndexTemplate(createRequest, RequestOptions.DEFAULT);
        // The file template is only put once the general one is acknowledged; otherwise the method
        // returns false without trying it.
        if (createTemplateResponse.isAcknowledged()) {
            createRequest = new PutComposableIndexTemplateRequest().name(prefix + SELVENO_INDEX_FILE_TEMPLATE_NAME);
            // Beyond the general template, the file template's only addition is the final ingest
            // pipeline setting, run on every document written to a matching index.
            template = new ComposableIndexTemplate.Builder()
                    .indexPatterns(Collections.singletonList(prefix + "__file_*"))
                    .priority(SELVENO_INDEX_TEMPLATE_PRIORITY + 1)
                    .version(SELVENO_INDEX_TEMPLATE_VERSION)
                    .metadata(meta)
                    .componentTemplates(Arrays.asList(prefix + SELVENO_REPLICAS_TEMPLATE_COMPONENT, prefix + SELVENO_SHARDS_TEMPLATE_COMPONENT))
                    .template(new Template(Settings.builder().put("index.final_pipeline", "selveno_as_language_detection_pipeline").build(), null, null))
                    .build();
            createRequest.indexTemplate(template);

            createTemplateResponse = client.indices().putIndexTemplate(createRequest, RequestOptions.DEFAULT);
            // The result reflects only the second put, since the first was already acknowledged to
            // get here.
            return createTemplateResponse.isAcknowledged();
        }
        return false;
    }

    /**
     * Creates shards and replica templates.
     * @param service settings service
     * @param prefix elasticsearch prefix
     * @param config ESConfig
     * @throws IOException on communication errors with elasticsearch
     */
    public static void createShardsAndReplicasTemplate(ESSettingsService service, String prefix, ESConfig config)
            throws IOException, ParseException, RepositoryException, ESNotConnectedException {
        // A value of -1 means the count is derived from the cluster; any other value is used as
        // given.
        int numberOfReplicas = config.getNumberOfReplicas();
        ElasticRestHighLevelClient client = service.getElasticRestHighLevelClient();

        if (numberOfReplicas == -1) {
            // Number of data nodes available in the cluster
            try {
                final int numberOfDataNodes = getNumberOfDataNodes(client);
                // A replica is never allocated on the same node as its primary, so a single data
                // node gets 0 replicas, while 3 data nodes get 1.
                numberOfReplicas = numberOfDataNodes > 1 ? 1 : 0;
                logger.info("Found {} data nodes", numberOfDataNodes);
            } catch (IOException ioException) {
                // Only I/O failures fall back to 0 replicas here; other exceptions from the health
                // call propagate.
                logger.warn("No access to cluester health API, check your elastic search", ioException);
                numberOfReplicas = 0;
            }
        }
        // A rejected put is only logged, so the shard template below is still attempted.
        boolean acknowledged = putTemplateRequest(prefix + SELVENO_REPLICAS_TEMPLATE_COMPONENT, Settings.builder()
                .put("index.number_of_replicas", numberOfReplicas)
                .build(), client.getClient());
        if (!acknowledged) {
            logger.error("Failed to set up replica component template");
        }

        int nbOfShards = config.getNumberOfShards();
        if (nbOfShards == -1) {
            // Set a safe number of shards unless specified otherwise.
            Map<String, Long> indexSizes = getIndexSizes(service);
            // Uses the largest primary store size among existing prefixed indices; with no stats
            // (an empty map), it uses the larger of the two repository estimates instead.
            long indexSize = indexSizes.values().stream().mapToLong(l -> l).max().orElseGet(() -> Math.max(getEstimatedIndexSize(config), getEstimatedFileIndexSize(config)));
            // Truncates then adds one, so the result is at least 1: 120 GiB with a 50 GB max shard
            // size gives 2.4, truncated to 2, plus 1 = 3 shards.
            nbOfShards = (int) (indexSize / (1024. * 1024. * 1024. * config.getMaxShardSizeInGb())) + 1;

            // Cap the shard count so that each shard gets the configured minimum of heap:
            // max shards per index < total_heap / 1MB / min_heap_per_shard / nb_of_indices / (replica_count + 1)
            // (a shard with 1 replica counts twice: 1 primary + 1 replica)
            long totalAvailableHeap = getTotalAvailableHeap(client);
            if (totalAvailableHeap == 0) { // this may happen in case of exceptions while fetching available heap
                totalAvailableHeap = 1024 * 1024 * 1024; // default of 1G
            }
            // nb_of_indices is dynamic, but we can base ourselves on the current count
            int nbOfIndices = indexSizes.size() != 0 ? indexSizes.size() : getNbOfIndicesFromSitesList();
            // Example: 8 GiB of heap is 8192 MB; with 20 MB per shard that is 409 by long
            // division, with 4 indices 102, and with 1 replica (divide by 2) 51.
            int maxNbOfShards = (int) (totalAvailableHeap / (1024 * 1024) / config.getMinHeapPerShardInMb() / nbOfIndices / (numberOfReplicas + 1));
            // Clamps to at most 256 and to the heap cap, but never below 1, even when the heap cap
            // works out to 0: a size-based 3 with a cap of 51 stays 3.
            nbOfShards = Math.max(1, Math.min(nbOfShards, Math.min(maxNbOfShards, 256)));
        }

        // The replica count derived above feeds the heap cap, so both components are computed in
        // one call and in this order.
        acknowledged = putTemplateRequest(prefix + SELVENO_SHARDS_TEMPLATE_COMPONENT, Settings.builder()
                .put("index.number_of_shards", nbOfShards)
                .build(), client.getClient());
        if (!acknowledged) {
            logger.error("Failed to set up shards component template");
        }
    }

    /**
     * Counts distinct active live languages over all sites except the system site, then adds one:
     * sites using {en, fr} and {fr, de} give 3 + 1 = 4.
     */
    public static int getNbOfIndicesFromSitesList() throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> SelvenoSitesService
                .getInstance().getSitesNodeList(session).stream()
                .filter(s -> !s.getName().equals("systemsite"))
                .flatMap(s -> s.getActiveLiveLanguages().stream())
                .collect(Collectors.toSet()).size() + 1);
    }

    /**
     * Wraps the settings in a component template with no mappings or aliases; putting it under an
     * existing name replaces that component.
     */
    private static boolean putTemplateRequest(String name, Settings settings, RestHighLevelClient client) throws IOException {
        PutComponentTemplateRequest request = new PutComponentTemplateRequest().name(name);
        final Template template = new Template(settings, null, null);
        request.componentTemplate(new ComponentTemplate(template, null, null));
        AcknowledgedResponse replicas = client.cluster().putComponentTemplate(request, RequestOptions.DEFAULT);
        return replicas.isAcknowledged();
    }

    /**
     * Node types listed as both main resources and sub-nodes are counted once because they are
     * gathered into a set; returns 0 if the repository or the config fails.
     */
    public static long getEstimatedIndexSize(ESConfig config) {
        try {
            Set<String> nodeTypes = Stream.concat(config.getContentIndexedMainResources().stream(), config.getContentIndexedSubNodes().stream()).collect(Collectors.toSet());
            long howManyNodes = JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
                long count = 0;
                for (String nodeType : nodeTypes) {
                    // Each type name is encoded before being placed inside the SQL2 brackets, and
                    // the count query returns a single row read below.
                    String statement = "SELECT count AS [rep:count(skipChecks=1)] FROM [" + JCRContentUtils.sqlEncode(nodeType) + "]";
                    QueryResultWrapper execute = queryManager.createQuery(statement, Query.JCR_SQL2).execute();
                    // Only the first row is read, since the count query yields one row per
                    // statement.
                    count += execute.getRows().nextRow().getValue("count").getLong();
                }
                // Example: 1000 matching nodes times 2 × 1024 × 50 = 102,400 bytes each give
                // 102,400,000 bytes.
                return count;
            });
            // this is an approximation :
            // 2Kb per doc
            // 50 times approximation for the field data
            return howManyNodes * 2 * 1024 * 50;
        } catch (RepositoryException | ESNotConfiguredException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Counts only resource nodes that carry extracted text; returns 0 if the repository query
     * fails.
     */
    public static long getEstimatedFileIndexSize(ESConfig config) {
        try {
            long howManyNodes = JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
                String statement = "SELECT count AS [rep:count(skipChecks=1)] FROM [jnt:resource] where [j:extractedText] is not null";
                QueryResultWrapper execute = queryManager.createQuery(statement, Query.JCR_SQL2).execute();
                return execute.getRows().nextRow().getValue("count").getLong();
            });
            // this is an approximation :
            // 2Kb per doc, times the maximum extracted size
            return howManyNodes * 2 * 1024 * config.getMaximumExtractedSize();
        } catch (RepositoryException e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Throws IOException when the cluster health API cannot be reached; the caller then falls
     * back to 0 replicas.
     */
    public static int getNumberOfDataNodes(ElasticRestHighLevelClient service) throws IOException {
        // A default health request, used here only for its data-node count.
        ClusterHealthRequest health = new ClusterHealthRequest();
        ClusterHealthResponse healthResponse = service.getClient().cluster().health(health, RequestOptions.DEFAULT);
        return healthResponse.getNumberOfDataNodes();
    }

    /**
     * Sums heap_max_in_bytes over nodes whose roles include data or data_content; with no such
     * node it returns 0, which the shard sizing replaces with 1 GiB. Parse and I/O failures
     * propagate to the caller.
     */
    public static long getTotalAvailableHeap(ElasticRestHighLevelClient service) throws ParseException, IOException {
        final Request request = new Request("GET", "/_nodes/jvm");
        final String response = service.performRequest(request);
        final JSONHelper.JSONObject jvm = JSONHelper.parseJSONObect(response);
        return jvm.getObject("nodes").asObjectMap().values().stream()
                .filter(m -> {
                    final JSONHelper.JSONArray roles = m.getArray("roles");
                    // only considers data and data_content nodes
                    return roles.contains("data") || roles.contains("data_content");
                })
                .mapToLong(m -> m.getObject("jvm").getObject("mem").getLong("heap_max_in_bytes"))
                .sum();
    }

    /**
     * Reads back the stored shard component under the prefix from the settings service, returning
     * 1 when that template carries no settings.
     */
    public static int getNumberOfShardsFromTemplate(ElasticRestHighLevelClient service) throws IOException {
        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        GetComponentTemplatesRequest get = new GetComponentTemplatesRequest(esSettingsService.getElasticsearchPrefix() + SELVENO_SHARDS_TEMPLATE_COMPONENT);
        GetComponentTemplatesResponse getResponse = service.getClient().cluster().getComponentTemplate(get, RequestOptions.DEFAULT);
        Settings settings = getResponse.getComponentTemplates().get(esSettingsService.getElasticsearchPrefix() + SELVENO_SHARDS_TEMPLATE_COMPONENT).template().settings();
        return settings != null ? Integer.parseInt(settings.get("index.number_of_shards")) : 1;
    }

    /**
     * Mirrors the shard getter for the replica component, but defaults to 0 when the template
     * carries no settings.
     */
    public static int getNumberOfReplicasFromTemplate(ElasticRestHighLevelClient service) throws IOException {
        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        GetComponentTemplatesRequest get = new GetComponentTemplatesRequest(esSettingsService.getElasticsearchPrefix() + SELVENO_REPLICAS_TEMPLATE_COMPONENT);
        GetComponentTemplatesResponse getResponse = service.getClient().cluster().getComponentTemplate(get, RequestOptions.DEFAULT);
        Settings settings = getResponse.getComponentTemplates().get(esSettingsService.getElasticsearchPrefix() + SELVENO_REPLICAS_TEMPLATE_COMPONENT).template().settings();
        return settings != null ? Integer.parseInt(settings.get("index.number_of_replicas")) : 0;
    }

    /**
     * Requests store stats for every index matching the Elasticsearch prefix, then keeps only
     * names starting with the index service's prefix, mapping each to its primary store size.
     */
    public static Map<String, Long> getIndexSizes(ESSettingsService service) throws IOException, ParseException {
        try {
            final String response = service.getElasticRestHighLevelClient()
                    .performRequest(new Request("GET",  "/" + service.getElasticsearchPrefix() + "*/_stats/store"));
            final JSONHelper.JSONObject stats = JSONHelper.parseJSONObect(response);
            final String prefix = BundleUtils.getOsgiService(IndexService.class, null).getIndicesPrefix();
            return stats.getObject("indices").asObjectMap().entrySet().stream()
                    .filter(e -> e.getKey().startsWith(prefix))
                    // store size of the primary shards, in bytes
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getObject("primaries").getObject("store").getLong("size_in_bytes")));
        } catch (IOException | ParseException | ESNotConnectedException ioException) {
            // Any connection or parse failure yields an empty map, which the shard sizing treats
            // as no existing indices and answers with the repository estimates and the sites-based
            // index count.
            logger.warn("Could not get index size from Elasticsearch: {}", ioException.getMessage());
            return Collections.emptyMap();
        }
    }
}
