/*
 * Manages storage of form submissions in Elasticsearch using three index descriptors (submissions,
 * uploads, labels), which are built in the constructor and looked up by fixed positions. A
 * submission that includes an upload is written at once, after any missing indices are created and
 * labels are updated. Other submissions, and whole-form migrations, are packed into a Quartz job
 * data map and scheduled to run when the request ends, so setSchedulerService must be called
 * first. Connections are found as OSGi services filtered by a database id, which is read from the
 * form's results node in the live JCR workspace. Deletions gather submission documents and their
 * upload documents into one bulk request.
 */
package org.selveno.modules.forms.elasticsearch.storage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.id.uuid.UUID;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.elasticsearchconnector.rest.ElasticRestHighLevelClient;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.settings.SettingsBean;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormESStorageService {

    private static Logger logger = LoggerFactory.getLogger(FormESStorageService.class);

    /**
     * These three constants are positions in indices and match the order of the add calls in the
     * constructor. Reordering those calls without changing these values would send data to the
     * wrong index.
     */
    private static final int SUBMISSIONS_INDEX = 0;
    private static final int UPLOADS_INDEX = 1;
    private static final int LABELS_INDEX = 2;
    /**
     * Filled only in the constructor and not modified elsewhere in this class;
     * createIndicesForForm walks it in that order.
     */
    private final List<ESIndex> indices = new ArrayList<>();
    /**
     * Set through setSchedulerService. migrateForm and the non-upload branch of storeResults
     * dereference it, so they throw a NullPointerException if it was never set.
     */
    private SchedulerService schedulerService;

    public FormESStorageService() {
        // Each descriptor gets a name pattern with two %s placeholders, a type label, and the
        // mapping and settings resource names that createIndicesForForm loads from META-INF. All
        // three share one settings file.
        indices.add(new ESIndex("%s-submissions_%s", "submission", "submissionsMapping.json", "settings.json"));
        indices.add(new ESIndex("%s-uploads_%s", "upload", "uploadsMapping.json", "settings.json"));
        indices.add(new ESIndex("%s-labels_%s", "label", "labelsMapping.json", "settings.json"));
    }

    /**
     * Each of these three getters delegates to the descriptor at its fixed position, so the same
     * formId always yields the same name.
     */
    public String getLabelIndexName(String formId) {
        return indices.get(LABELS_INDEX).getName(formId);
    }

    public String getSubmissionIndexName(String formId) {
        return indices.get(SUBMISSIONS_INDEX).getName(formId);
    }

    public String getUploadIndexName(String formId) {
        return indices.get(UPLOADS_INDEX).getName(formId);
    }

    /**
     * Only queues an asynchronous migration of a form's results; nothing is migrated in this call.
     * The job gets the index descriptors as maps rather than objects, plus the caller's username
     * and the session locale.
     */
    public void migrateForm(String esConnectionName, String formUUID, JCRSessionWrapper session) throws FormFactoryElasticSearchStorageException {
        String username =  session.getUser().getUsername();
        JobDetail selvenoJob = BackgroundJob.createSelvenoJob("Migrating Forms Result from JCR to Elasticsearch", ElasticsearchMigrationBackgroundJob.class);
        // The random UUID suffix gives each job a distinct name within the FFMigrations group, so
        // repeated migrations of the same form do not collide.
        selvenoJob.setName("ElasticsearchMigrationBackgroundJob-"+ UUID.randomUUID().toString());
        selvenoJob.setGroup("FFMigrations");
        JobDataMap jobDataMap = selvenoJob.getJobDataMap();

        jobDataMap.put("formUUID", formUUID);
        jobDataMap.put("locale", session.getLocale());
        jobDataMap.put("esConnectionName", esConnectionName);
        jobDataMap.put("labelsIndex", indices.get(LABELS_INDEX).toMap());
        jobDataMap.put("submissionsIndex", indices.get(SUBMISSIONS_INDEX).toMap());
        jobDataMap.put("uploadsIndex", indices.get(UPLOADS_INDEX).toMap());
        jobDataMap.put("username", username);

        try {
            // The job is queued to run when the current request ends, and a scheduling failure is
            // wrapped in the module exception.
            schedulerService.scheduleJobAtEndOfRequest(selvenoJob);
        } catch (SchedulerException e) {
            throw new FormFactoryElasticSearchStorageException("Could not schedule migration job", e);
        }
    }

    /**
     * Resolves the submission data and its form, decides whether user details are kept, then
     * stores the data synchronously when an upload is present or defers the work to a background
     * job.
     */
    public void storeResults(String esConnectionName, HttpServletRequest req,
                             JCRSessionWrapper session,
                             Map<String, List<String>> parameters
    ) throws FormFactoryElasticSearchStorageException, RepositoryException {

        ResultsHandler.SubmissionData submissionData = ResultsHandler.getSubmissionData(req, session, parameters);
        JCRNodeWrapper form = ResultsHandler.getForm(session, parameters);
        String formUUID = form.getIdentifier();
        // Tracking needs both the fcmix:trackUser mixin and a true trackUser property. For
        // example, a form that has the mixin but trackUser false gets its IP cleared and is stored
        // under the user "guest".
        boolean shouldTrackUser = false;
        if (form.isNodeType("fcmix:trackUser") && form.getProperty("trackUser").getBoolean()) {
            shouldTrackUser = true;
        } else {
            submissionData.setIp(null);
        }
        String username = shouldTrackUser ? session.getUser().getUsername() : "guest";

        if (submissionData.isHasUpload()) {
            // the form contains an upload so we do the storage now
            RestHighLevelClient esConnection = getElasticsearchConnection(esConnectionName);
            // The indices must exist before labels and results are written. This call throws if
            // any creation was not acknowledged, which stops the storage here.
            createIndicesForForm(esConnection, formUUID);
            try {
                // Labels are updated before results are stored, using the session locale.
                LabelsHandler.updateLabels(esConnection, indices.get(LABELS_INDEX), formUUID, session.getLocale());
                ResultsHandler.storeResults(esConnection, form, indices.get(SUBMISSIONS_INDEX), indices.get(UPLOADS_INDEX), submissionData, username, parameters);
            } catch (JSONException | IOException e) {
                throw new FormFactoryElasticSearchStorageException("an issue occurred while storing results in elasticsearch storage", e);
            }
        } else {
            // the form does not contain an upload so we delegate the storage to a job
            JobDetail selvenoJob = BackgroundJob.createSelvenoJob("Saving Forms Result in the Elasticsearch", SaveToElasticsearchBackgroundJob.class);
            selvenoJob.setName("SaveToElasticsearch" + UUID.randomUUID().toString());
            selvenoJob.setGroup("FFActions");
            JobDataMap jobDataMap = selvenoJob.getJobDataMap();

            jobDataMap.put("formUUID", formUUID);
            jobDataMap.put("locale", session.getLocale());
            jobDataMap.put("esConnectionName", esConnectionName);
            jobDataMap.put("labelsIndex", indices.get(LABELS_INDEX).toMap());
            jobDataMap.put("submissionsIndex", indices.get(SUBMISSIONS_INDEX).toMap());
            jobDataMap.put("uploadsIndex", indices.get(UPLOADS_INDEX).toMap());
            // The submission data and the raw parameter map travel in the job data map, so the job
            // can store the same content later without access to the request.
            jobDataMap.put("submissionData", submissionData.toMap());
            jobDataMap.put("username", username);
            jobDataMap.put("parameters", parameters);

            try {
                schedulerService.scheduleJobAtEndOfRequest(selvenoJob);
            } catch (SchedulerException e) {
                throw new FormFactoryElasticSearchStorageException("Could not schedule submission job for Forms Elasticsearch Storage", e);
            }
        }
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    /**
     * Checks each of the form's three indices and creates any missing one from the bundled JSON
     * mapping and settings files. An ElasticsearchException on the GET is taken to mean the index
     * is absent. A creation that is not acknowledged does not stop the loop: it is recorded and
     * reported once after every index was handled, so earlier indices may already exist when the
     * exception is thrown.
     */
    public void createIndicesForForm(RestHighLevelClient esConnection, String formUUID) throws FormFactoryElasticSearchStorageException {
        boolean allGood = true;
        for (ESIndex i : indices) {
            String index = i.getName(formUUID);
            GetIndexRequest request = new GetIndexRequest(index);
            try {
                esConnection.indices().get(request, RequestOptions.DEFAULT);
            } catch (ElasticsearchException e) {
                // index does not exist yet: create it from the module's mapping and settings files
                JSONParser parser = new JSONParser();
                Object obj = null;
                // The resource is looked up under META-INF by the descriptor's file name. Any read
                // or parse error aborts the whole method, not just this index.
                try (InputStreamReader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(String.format("META-INF/%s", i.getMappingFile())))) {
                    obj = parser.parse(reader);
                } catch (IOException | ParseException e1) {
                    throw new FormFactoryElasticSearchStorageException("Could not read/parse elasticsearch mapping file in the module", e1);
                }
                JSONObject mapping = (JSONObject) obj;

                try (InputStreamReader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(String.format("META-INF/%s", i.getSettingsFile())))) {
                    obj = parser.parse(reader);
                } catch (IOException | ParseException e1) {
                    throw new FormFactoryElasticSearchStorageException("Could not read/parse elasticsearch settings file in the module", e1);
                }
                JSONObject settings = (JSONObject) obj;

                CreateIndexRequest r = new CreateIndexRequest(index);
                // The parsed JSON objects are serialized back to strings to supply the create
                // request's mapping and settings.
                r.mapping(mapping.toJSONString(), XContentType.JSON);
                r.settings(settings.toJSONString(), XContentType.JSON);

                CreateIndexResponse createIndexResponse = null;
                try {
                    createIndexResponse = esConnection.indices().create(r,RequestOptions.DEFAULT);

                } catch (IOException e1) {
                    throw new FormFactoryElasticSearchStorageException("Failed to create index",e1);
                }

                if (!createIndexResponse.isAcknowledged()) {
                    allGood = false;
                }
            } catch (IOException e) {
                throw new FormFactoryElasticSearchStorageException("Could not communicate with elasticsearch", e);
            }
        }
        if (allGood) {
            return;
        } else {
            throw new FormFactoryElasticSearchStorageException("Failed to create indices");
        }
    }

    /**
     * Looks up one upload document matching both submissionId and fieldId and returns its source
     * as a map. It returns null when nothing matches, on a parse failure or on an I/O error; only
     * a failed connection or form lookup throws.
     */
    public Map<String, Object> getSubmissionFileData(String formUUID, String submissionId, String fieldId)
            throws FormFactoryElasticSearchStorageException {
        try {
            RestHighLevelClient esClient = getElasticsearchConnectionByForm(formUUID);
            String index = indices.get(UPLOADS_INDEX).getName(formUUID);

            SearchRequest searchRequest = new SearchRequest(index);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // Size 1 because only the first hit is read. If several documents match, the one
            // returned is whichever the search ranks first.
            searchSourceBuilder.size(1);
            searchSourceBuilder.fetchSource(true);
            searchSourceBuilder.explain(false);
            searchSourceBuilder.query(
                    QueryBuilders.boolQuery().must(QueryBuilders.termQuery("submissionId", submissionId))
                            .must(QueryBuilders.termQuery("fieldId", fieldId))
            );
            searchRequest.source(searchSourceBuilder);

            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHits hits = searchResponse.getHits();

            // The total hit count decides between returning the first hit and logging a warning
            // that leads to the null return.
            if (hits.getTotalHits().value > 0) {
                return hits.getHits()[0].getSourceAsMap();
            } else {
                String warningMsg = String.format("Can not find the file upload with form id %s submission id %s and field id %s", formUUID,
                        submissionId, fieldId);
                logger.warn(warningMsg);
            }
        } catch (ElasticsearchParseException e) {
            logger.error("Failed to find file due to: {}", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works in two steps: the connection name stored in JCR for the form, then the OSGi service
     * registered under that name.
     */
    public RestHighLevelClient getElasticsearchConnectionByForm(String formUUID) throws FormFactoryElasticSearchStorageException {
        String databaseId = getESConnectionName(formUUID);
        return getElasticsearchConnection(databaseId);
    }

    /**
     * Finds an ElasticRestHighLevelClient service whose properties match databaseType
     * ELASTICSEARCH and the given databaseId, taking the first reference if several match. The
     * finally block releases the service right after its client is fetched, so the returned client
     * is used without holding the reference. If nothing matches, or the filter is invalid, the
     * method logs and throws.
     */
    public RestHighLevelClient getElasticsearchConnection(String databaseId) throws FormFactoryElasticSearchStorageException {
        BundleContext bundleContext = FrameworkUtil.getBundle(ElasticRestHighLevelClient.class).getBundleContext();
        try {
            Collection<ServiceReference<ElasticRestHighLevelClient>> serviceReferences = bundleContext.getServiceReferences(
                    ElasticRestHighLevelClient.class,
                    String.format("(&(databaseType=%s)(databaseId=%s))", "ELASTICSEARCH", databaseId));
            if (!serviceReferences.isEmpty()) {
                ServiceReference<ElasticRestHighLevelClient> serviceReference = serviceReferences.iterator().next();
                try {
                    return bundleContext.getService(serviceReference).getClient();
                } finally {
                    bundleContext.ungetService(serviceReference);
                }
            }
            logger.warn("Elasticsearch connection is not available, indexation will resume when available");
            throw new FormFactoryElasticSearchStorageException("Elasticsearch connection is not available, indexation will resume when available");
        } catch (InvalidSyntaxException e) {
            logger.error("Elasticsearch connection is not available, indexation will resume when available",e);
            throw new FormFactoryElasticSearchStorageException("Elasticsearch connection is not available, indexation will resume when available");
        }
    }

    /**
     * Reads the jsonValue property at actions/savetoesaction/esconnection under the form's results
     * node. It returns null when the form has no results node, and throws if any node or property
     * along that path is missing.
     */
    public String getESConnectionName(String formUUID) throws FormFactoryElasticSearchStorageException {
        Node formResults = getFormResultsNode(formUUID);
        if (formResults == null) {
            return null;
        }
        try {
            return formResults.getNode("actions").getNode("savetoesaction").getNode("esconnection").getProperty("jsonValue").getString();
        } catch (RepositoryException e) {
            logger.warn("Not found es connection for form {}", formUUID, e);
            throw new FormFactoryElasticSearchStorageException("Did Not found any es connection for form",e);
        }
    }

    /**
     * Convenience for a single id: it wraps the id in a one-element list and delegates to
     * deleteResults.
     */
    public BulkResponse deleteResult(RestHighLevelClient esConnection, String formUUID, String submissionId) throws IOException {
        return deleteResults(esConnection,formUUID, Arrays.asList(submissionId));
    }

    /**
     * Builds one bulk request holding a delete for each submission id in the submissions index,
     * followed by deletes for every matching document found by searching the uploads index. With
     * the IMMEDIATE refresh policy, the deletions are visible to searches once the bulk call
     * returns. Per-item failures in the returned response are not checked here.
     */
    public BulkResponse deleteResults(RestHighLevelClient esConnection, String formUUID, List<String> submissionIds) throws IOException {
        BulkRequest bulkRequest = new BulkRequest();
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (String submissionId : submissionIds) {
            bulkRequest.add(new DeleteRequest(getSubmissionIndexName(formUUID)).id(submissionId));
        }
        String uploadIndex = getUploadIndexName(formUUID);
        // Upload hits are found by submissionId and queued after the submission deletes. When
        // the first page does not hold all hits, the search is repeated with a size covering them.
        SearchRequest searchRequest = new SearchRequest(getUploadIndexName(formUUID));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Exact total-hit tracking keeps the count from being capped, which the size comparison
        // below relies on to find every upload.
        searchSourceBuilder.trackTotalHits(true);
        searchSourceBuilder.query(QueryBuilders.termsQuery("submissionId", submissionIds));
        searchSourceBuilder.fetchSource(true);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = response.getHits();
        // Example: with the default page of 10 and 25 matching uploads, the first search returns
        // 10 hits, so the size is set to 25 and the same request, which shares this builder, is
        // run again.
        if (hits.getTotalHits().value > hits.getHits().length) {
            searchSourceBuilder.size((int) hits.getTotalHits().value);
            hits = esConnection.search(searchRequest, RequestOptions.DEFAULT).getHits();
        }
        // Upload deletes use each hit's document id, not the submission id.
        if (hits.getTotalHits().value > 0) {
            Stream.of(hits.getHits()).forEach(hit -> {
                bulkRequest.add(new DeleteRequest(uploadIndex).id(hit.getId()));
            });
        }
        return esConnection.bulk(bulkRequest,RequestOptions.DEFAULT);
    }

    /**
     * Return formResults node for given form UUID
     *
     * @return formResults node
     */
    public Node getFormResultsNode(String formUUID) throws FormFactoryElasticSearchStorageException {
        // Runs a JCR-SQL2 query in the current user's live session for the formResults node whose
        // parentForm equals the UUID, and returns the first match or null. Single quotes are
        // doubled so the UUID stays one string literal; String.valueOf turns a null UUID into the
        // text "null".
        try {
            QueryManagerWrapper queryManager = JCRSessionFactory.getInstance().getCurrentUserSession("live").getWorkspace().getQueryManager();
            Query query = queryManager.createQuery(String.format("SELECT * FROM [fcnt:formResults] AS f WHERE f.[parentForm] = '%s'", String.valueOf(formUUID).replace("'", "''")), Query.JCR_SQL2);
            NodeIterator itr = query.execute().getNodes();
            return itr.hasNext() ? (Node) itr.nextNode() : null;
        } catch (RepositoryException e) {
            logger.error("Not able to get form structure from JCR node due to: {}", e.getMessage());
            throw new FormFactoryElasticSearchStorageException("Not able to get form structure from JCR node", e);
        }
    }

    /**
     * Runs the same query as the overload above, but opens the session with the given locale and
     * passes the configured default locale as the second locale argument.
     */
    public Node getFormResultsNode(String formUUID, Locale locale) throws FormFactoryElasticSearchStorageException {
        try {
            QueryManagerWrapper queryManager = JCRSessionFactory.getInstance().getCurrentUserSession("live", locale, SettingsBean.getInstance().getDefaultLocale()).getWorkspace().getQueryManager();
            Query query = queryManager.createQuery(String.format("SELECT * FROM [fcnt:formResults] AS f WHERE f.[parentForm] = '%s'", String.valueOf(formUUID).replace("'", "''")), Query.JCR_SQL2);
            NodeIterator itr = query.execute().getNodes();
            return itr.hasNext() ? (Node) itr.nextNode() : null;
        } catch (RepositoryException e) {
            logger.error("Not able to get form structure from JCR node due to: {}", e.getMessage());
            throw new FormFactoryElasticSearchStorageException("Not able to get form structure from JCR node", e);
        }
    }
}
