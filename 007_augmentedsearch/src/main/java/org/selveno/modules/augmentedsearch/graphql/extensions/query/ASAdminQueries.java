/*
 * GraphQL entry point for Augmented Search administration queries. Each field first calls
 * checkAdminPermission, which requires a licence and the admin permission on the repository root
 * for the current user. Any RepositoryException from that check is rethrown as
 * DataFetchingException before any work is done. After the check, the field looks up OSGi services
 * through BundleUtils and returns site lists, connections, index sizes, or shard sizing figures
 * computed from cluster heap, replica count and index sizes. The class holds no state, so services
 * are looked up again on every call.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.query;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;

import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAvailableConnection;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSiteListModel;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.service.models.Site;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESSettings;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.settings.indextemplate.IndexTemplateUtility;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRSessionFactory;
import org.json.simple.JSONArray;
import org.json.simple.parser.ParseException;

@GraphQLName("ASAdminQueries")
@GraphQLDescription("List of indexed sites entry point")
public class ASAdminQueries {

    public static final String ES_SETTINGS_SERVICE = "esSettingsService";

    /**
     * Permission name tested on the root node "/" by every field in this class.
     */
    public static final String ADMIN = "admin";

    @GraphQLField
    @GraphQLName("listSites")
    @GraphQLDescription("List sites configured for Augmented Search")
    public GqlSiteListModel getListSites() {
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        Collection<Site> indexedSites = BundleUtils.getOsgiService(ESService.class, null).getIndexedSites().values();
        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        ESSettings esSettings = esSettingsService.getSettings();
        return new GqlSiteListModel(esSettings, indexedSites);
    }

    @GraphQLField
    @GraphQLName("dbConnections")
    @GraphQLDescription("List of available database connections")
    public List<GqlAvailableConnection> getDbConnections(){
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        Map<String, JSONArray> availableConnectorsNames = esSettingsService.getAvailableConnectorsNames();
        List<GqlAvailableConnection> availableConnections = new ArrayList<>();
        // Creates one GqlAvailableConnection for each map entry, in the map's iteration order. An
        // empty map gives an empty list.
        for(Map.Entry<String, JSONArray> connection: availableConnectorsNames.entrySet()){
            GqlAvailableConnection gqlAvailableConnection = new GqlAvailableConnection(connection.getKey(), connection.getValue());
            availableConnections.add(gqlAvailableConnection);
        }
        return availableConnections;
    }

    @GraphQLField
    @GraphQLName("currentConnection")
    @GraphQLDescription("Current database connection ID used by Augmented Search")
    public String getCurrentConnection(){
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        ESSettingsService esSettingsService = BundleUtils.getOsgiService(ESSettingsService.class, null);
        // Returns only the connection id stored in the current settings. Nothing here checks that
        // the connection is reachable.
        return esSettingsService.getSettings().getEsConnectionId();

    }
    @GraphQLField
    @GraphQLName("functionScore")
    @GraphQLDescription("Function score queries")
    public ASAdminFunctionScoreQueries getFunctionScore(){
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        // The admin check above runs before the nested function-score query object is handed out.
        return new ASAdminFunctionScoreQueries();
    }



    @GraphQLField
    @GraphQLName("indexSizes")
    @GraphQLDescription("Get index sizes")
    public List<GqlIndexSize> getIndexSizes() throws IOException, ParseException, ESNotConnectedException {
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        // Converts each entry of the index-size map into a GqlIndexSize. If there are no indices,
        // the result is an empty list.
        return IndexTemplateUtility.getIndexSizes(BundleUtils.getOsgiService(ESSettingsService.class, null)).entrySet().stream()
                .map(e -> new GqlIndexSize(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    @GraphQLField
    @GraphQLName("optimalShardConfigurations")
    @GraphQLDescription("Get optimal shard configurations")
    public List<GqlShardConfiguration> getOptimalShardConfigurations(@GraphQLName("maxShardSizeInGb") @GraphQLDescription("Maximum average shard size allowed, in Gb") Double maxShardSizeInGb,
                                                                     @GraphQLName("minHeapPerShardInMb") @GraphQLDescription("Minimum amount of heap memory for each shard, in Mb") Double minHeapPerShardInMb) throws IOException, ParseException, RepositoryException, ESNotConnectedException {
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        ESConfig esConfig = BundleUtils.getOsgiService(ESConfig.class, null);
        if (maxShardSizeInGb == null) {
            maxShardSizeInGb = esConfig.getMaxShardSizeInGb();
        }
        if (minHeapPerShardInMb == null) {
            minHeapPerShardInMb = esConfig.getMinHeapPerShardInMb();
        }
        if(maxShardSizeInGb <= 0) {
            throw new DataFetchingException("argument 'maxShardSizeInGb' must be > 0");
        }
        if(minHeapPerShardInMb <= 0) {
            throw new DataFetchingException("argument 'minHeapPerShardInMb' must be > 0");
        }

        ESSettingsService service = BundleUtils.getOsgiService(ESSettingsService.class, null);
        int replicas = IndexTemplateUtility.getNumberOfReplicasFromTemplate(service.getElasticRestHighLevelClient());
        int numberOfDataNodes = IndexTemplateUtility.getNumberOfDataNodes(service.getElasticRestHighLevelClient());

        Map<String, Long> indexSizes = IndexTemplateUtility.getIndexSizes(service);

        // If no index exists yet, the count of sites is used in place of the index count. The
        // divisions below need this number to be nonzero.
        int nbOfIndices = indexSizes.size() != 0 ? indexSizes.size() : IndexTemplateUtility.getNbOfIndicesFromSitesList();
        long totalAvailableHeap = IndexTemplateUtility.getTotalAvailableHeap(service.getElasticRestHighLevelClient());
        // The heap is divided by a double, and the cast truncates toward zero, so any fractional
        // shard is dropped.
        int maxNbOfShards = (int)(totalAvailableHeap / 1024 / 1024 / minHeapPerShardInMb);
        maxNbOfShards = maxNbOfShards / nbOfIndices / (replicas + 1);
        maxNbOfShards = Math.min(maxNbOfShards, 256); // ensure no more than 256 shards will be created
        double maxShardSizeInBytes = maxShardSizeInGb * 1024d * 1024d * 1024d;
        // When there are no indices, max() is empty and orElse(0) makes the minimum 1 shard.
        int minNbOfShards = (int) (indexSizes.values().stream().mapToInt(size -> (int) (size / maxShardSizeInBytes)).max().orElse(0) + 1);

        // Produces one configuration per shard count i from the minimum to the maximum inclusive,
        // and an empty list if the minimum is above the maximum. For each i it passes heap per
        // shard as totalHeap / i / indices / (replicas + 1), using long division, then the largest
        // index size divided by i, then whether i splits evenly across the data nodes.
        return IntStream.range(minNbOfShards, maxNbOfShards + 1)
                .mapToObj(i ->
                        new GqlShardConfiguration(
                                i, replicas,
                                totalAvailableHeap / i / nbOfIndices / (replicas + 1),
                                indexSizes.values().stream().mapToLong(l -> l).max().orElseGet(
                                        () -> Math.max(IndexTemplateUtility.getEstimatedIndexSize(esConfig), IndexTemplateUtility.getEstimatedFileIndexSize(esConfig))
                                ) / i,
                                i % numberOfDataNodes == 0
                        ))
                .collect(Collectors.toList());
    }

    @GraphQLField
    @GraphQLName("currentShardConfiguration")
    @GraphQLDescription("Get current shard configuration")
    public GqlShardConfiguration getCurrentShardConfiguration() throws IOException, ParseException, ESNotConnectedException, RepositoryException {
        // Uses the same formulas as the optimal-configuration query, but applies them only to the
        // shard count currently set in the index template.
        try {
            checkAdminPermission("/", ADMIN);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
        ESSettingsService service = BundleUtils.getOsgiService(ESSettingsService.class, null);
        ESConfig esConfig = BundleUtils.getOsgiService(ESConfig.class, null);

        int replicas = IndexTemplateUtility.getNumberOfReplicasFromTemplate(service.getElasticRestHighLevelClient());
        int nbShards = IndexTemplateUtility.getNumberOfShardsFromTemplate(service.getElasticRestHighLevelClient());
        int numberOfDataNodes = IndexTemplateUtility.getNumberOfDataNodes(service.getElasticRestHighLevelClient());

        Map<String, Long> indexSizes = IndexTemplateUtility.getIndexSizes(service);

        long totalAvailableHeap = IndexTemplateUtility.getTotalAvailableHeap(service.getElasticRestHighLevelClient());
        int nbOfIndices = indexSizes.size() != 0 ? indexSizes.size() : IndexTemplateUtility.getNbOfIndicesFromSitesList();

        return new GqlShardConfiguration(
                nbShards, replicas,
                totalAvailableHeap / nbShards / nbOfIndices / (replicas + 1),
                indexSizes.values().stream().mapToLong(l -> l).max().orElseGet(
                        () -> Math.max(IndexTemplateUtility.getEstimatedIndexSize(esConfig), IndexTemplateUtility.getEstimatedFileIndexSize(esConfig))
                ) / nbShards,
                nbShards % numberOfDataNodes == 0
        );
    }



    /**
     * The licence is checked before the node permission, so an unlicensed server is refused even
     * for admins. Both checks throw AccessDeniedException, which is a RepositoryException, and the
     * callers wrap it in DataFetchingException. Looking up the node in the current user's session
     * can also throw a RepositoryException of its own.
     */
    private void checkAdminPermission(String path, String permission) throws RepositoryException {
        if (!ESSettingsService.isAllowedByLicense()) {
            throw new AccessDeniedException("Cannot start Augmented Search service because it's not authorized by your license.");
        }
        if (!JCRSessionFactory.getInstance().getCurrentUserSession().getNode(path).hasPermission(permission)) {
            throw new AccessDeniedException(permission);
        }
    }
}
