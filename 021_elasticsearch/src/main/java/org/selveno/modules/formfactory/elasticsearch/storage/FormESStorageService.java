/*
 * Stores form-factory submissions, uploaded-file records and field labels in three Elasticsearch
 * indices per form, each described by an ESIndex that the constructor builds and the position
 * constants select. storeResults either writes at once, when the submission has an upload, after
 * creating the form's indices and updating its labels, or hands everything to a background job
 * through a Quartz JobDataMap; migrateForm schedules a similar job. Connections come from the OSGi
 * service registry by connection name, and a form's connection name is read from its JCR node. The
 * scheduler must be injected through setSchedulerService before any call that schedules a job.
 */
package org.selveno.modules.formfactory.elasticsearch.storage;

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
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.selveno.modules.elasticsearchconnector.http.ElasticSearchTransportClient;
import org.selveno.modules.elasticsearchconnector.http.TransportClientService;
import org.selveno.modules.formfactory.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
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
     * Positions in the indices list; they must follow the order of the adds in the constructor, or
     * every getter and job map would pick the wrong descriptor.
     */
    private static final int SUBMISSIONS_INDEX = 0;
    private static final int UPLOADS_INDEX = 1;
    private static final int LABELS_INDEX = 2;

    /**
     * Filled only in the constructor and never changed afterwards, so the list order is the
     * position order above.
     */
    private final List<ESIndex> indices = new ArrayList<>();

    /**
     * Injected through the setter; migrateForm and the no-upload path of storeResults call it, so
     * it has to be set before either runs.
     */
    private SchedulerService schedulerService;

    /**
     * The last two arguments of each descriptor name resources that createIndicesForForm loads
     * from META-INF, so all three indices share settings.json but each has its own mapping file.
     */
    public FormESStorageService() {
        // initialize indices
        indices.add(new ESIndex(
                "%s-submissions_%s",
                "submission",
                "submissionsMapping.json",
                "settings.json"
        ));
        indices.add(new ESIndex(
                "%s-uploads_%s",
                "upload",
                "uploadsMapping.json",
                "settings.json"
        ));
        indices.add(new ESIndex(
                "%s-labels_%s",
                "label",
                "labelsMapping.json",
                "settings.json"
        ));
    }

    /**
     * The name is worked out by the ESIndex at LABELS_INDEX from the form id; the two getters
     * below do the same for the other positions.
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
     * Only schedules the work: the job runs at the end of the current request, so everything it
     * needs, including the username, is copied into its data map now rather than read from the
     * session later.
     */
    public void migrateForm(String esConnectionName, String formUUID, JCRSessionWrapper session)
        throws FormFactoryElasticSearchStorageException {
        String username = session.getUser().getUsername();
        JobDetail selvenoJob = BackgroundJob.createSelvenoJob("Migrating Form Factory Result from JCR to Elasticsearch", ElasticsearchMigrationBackgroundJob.class);
        // A random UUID suffix keeps each job name unique inside the FFMigrations group, so two
        // migrations started together do not clash.
        selvenoJob.setName("ElasticsearchMigrationBackgroundJob-" + UUID.randomUUID().toString());
        selvenoJob.setGroup("FFMigrations");
        JobDataMap jobDataMap = selvenoJob.getJobDataMap();
        jobDataMap.put("formUUID", formUUID);
        jobDataMap.put("locale", session.getLocale());
        jobDataMap.put("esConnectionName", esConnectionName);
        // Index descriptors travel as maps from toMap, so the job can rebuild them from its data
        // map.
        jobDataMap.put("labelsIndex", indices.get(LABELS_INDEX).toMap());
        jobDataMap.put("submissionsIndex", indices.get(SUBMISSIONS_INDEX).toMap());
        jobDataMap.put("uploadsIndex", indices.get(UPLOADS_INDEX).toMap());
        jobDataMap.put("username", username);
        // A scheduling failure is wrapped in the module's storage exception and nothing is
        // migrated.
        try {
            schedulerService.scheduleJobAtEndOfRequest(selvenoJob);
        } catch (SchedulerException e) {
            throw new FormFactoryElasticSearchStorageException("Could not schedule migration job", e);
        }
    }

    /**
     * Reads the submission and the form node from the request parameters, then stores the result
     * now or later depending on whether the submission has an upload.
     */
    public void storeResults(String esConnectionName, HttpServletRequest req, JCRSessionWrapper session, Map<String, List<String>> parameters)
            throws FormFactoryElasticSearchStorageException, RepositoryException {

        ResultsHandler.SubmissionData submissionData = ResultsHandler.getSubmissionData(req, session, parameters);
        JCRNodeWrapper form = ResultsHandler.getForm(session, parameters);
        String formUUID = form.getIdentifier();

        // The IP is kept only when the form carries the fcmix:trackUser mixin and its trackUser
        // property is true; in every other case it is cleared before storing or scheduling.
        boolean shouldTrackUser = false;
        if (form.isNodeType("fcmix:trackUser") && form.getProperty("trackUser").getBoolean()) {
            shouldTrackUser = true;
        } else {
            submissionData.setIp(null);
        }

        // Untracked submissions are all stored under the literal name guest, whoever sent them.
        String username = shouldTrackUser ? session.getUser().getUsername() : "guest";


        // With an upload the write happens in this request: the indices are created first because
        // the label and result writes below target them, and labels are updated for the session
        // locale before the results.
        if (submissionData.isHasUpload()) {
            TransportClient esConnection = getElasticsearchConnection(esConnectionName);
            createIndicesForForm(esConnection, formUUID);
            try {
                // store labels
                LabelsHandler.updateLabels(esConnection, indices.get(LABELS_INDEX), formUUID, session.getLocale());
                ResultsHandler.storeResults(
                        esConnection,
                        form,
                        indices.get(SUBMISSIONS_INDEX),
                        indices.get(UPLOADS_INDEX),
                        submissionData,
                        username,
                        parameters);
            } catch (JSONException | IOException e) {
                throw new FormFactoryElasticSearchStorageException("an issue occurred while storing results in elasticsearch storage", e);
            }

        } else {
            // Without an upload the whole submission is deferred: submission data goes in as a map
            // from toMap and the raw parameters go in as they are, together with the same index
            // maps that migrateForm passes.
            JobDetail selvenoJob = BackgroundJob.createSelvenoJob("Saving Form Factory Result in the Elasticsearch", SaveToElasticsearchBackgroundJob.class);
            // As in migrateForm, the random suffix makes each job name unique within the FFActions
            // group.
            selvenoJob.setName("SaveToElasticsearch" + UUID.randomUUID().toString());
            selvenoJob.setGroup("FFActions");
            JobDataMap jobDataMap = selvenoJob.getJobDataMap();
            jobDataMap.put("formUUID", formUUID);
            jobDataMap.put("locale", session.getLocale());
            jobDataMap.put("esConnectionName", esConnectionName);
            jobDataMap.put("labelsIndex", indices.get(LABELS_INDEX).toMap());
            jobDataMap.put("submissionsIndex", indices.get(SUBMISSIONS_INDEX).toMap());
            jobDataMap.put("uploadsIndex", indices.get(UPLOADS_INDEX).toMap());
            jobDataMap.put("submissionData", submissionData.toMap());
            jobDataMap.put("username", username);
            jobDataMap.put("parameters", parameters);
            try {
                schedulerService.scheduleJobAtEndOfRequest(selvenoJob);
            } catch (SchedulerException e) {
                throw new FormFactoryElasticSearchStorageException("Could not schedule submission job" +
                        " for form factory elasticsearch storage", e);
            }
        }
    }


    /**
     * Setter used for injection of the scheduler.
     */
    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    /**
     * Creates the set of indices needed for a given JCR form.
     *
     * @param esConnection the elasticsearch client for this index
     * @param formUUID     the UUID of the form that we want to create the indices for
     */
    public void createIndicesForForm(TransportClient esConnection, String formUUID) throws FormFactoryElasticSearchStorageException {

        // Becomes false only when a put-mapping call is not acknowledged; the loop then stops and
        // the exception after it is thrown.
        boolean allGood = true;
        // For example, if the uploads index is created but its mapping is not acknowledged, the
        // labels index is never examined and the method throws.
        for (ESIndex esIndex : indices) {

            String index = esIndex.getName(formUUID);
            JSONObject mapping;
            JSONObject settings;
            CreateIndexResponse createResponse;
            PutMappingResponse putMappingResponse;

            // An index that already exists is left as it is, with no settings or mapping
            // reapplied, so calling this for a form that is already set up costs one exists call
            // per index.
            ActionFuture<IndicesExistsResponse> mainIndex = esConnection.admin()
                    .indices().exists(new IndicesExistsRequest(new String[]{index}));
            if (!mainIndex.actionGet().isExists()) {
                // create it
                // load mapping file

                JSONParser parser = new JSONParser();
                Object obj = null;
                // Loaded through this class's class loader under META-INF using the descriptor's
                // mapping file name; a read or parse failure aborts the whole method.
                try (InputStreamReader reader = new InputStreamReader(
                        getClass().getClassLoader()
                                .getResourceAsStream(String.format("META-INF/%s", esIndex.getMappingFile())))) {
                    obj = parser.parse(reader);
                } catch (IOException | ParseException e) {
                    throw new FormFactoryElasticSearchStorageException("Could not read/parse elasticsearch mapping file in the module", e);
                }
                // The cast requires the resource to be a top-level JSON object.
                mapping = (JSONObject) obj;
                try (InputStreamReader reader = new InputStreamReader(
                        getClass().getClassLoader()
                                .getResourceAsStream(String.format("META-INF/%s", esIndex.getSettingsFile())))) {
                    obj = parser.parse(reader);
                } catch (IOException | ParseException e) {
                    throw new FormFactoryElasticSearchStorageException("Could not read/parse elasticsearch settings file in the module", e);
                }
                settings = (JSONObject) obj;


                // Settings are serialised back to a JSON string for the create call, and the
                // mapping is applied only after the index is acknowledged, under the descriptor's
                // type name.
                createResponse = esConnection.admin().indices().prepareCreate(index).setSettings(settings.toJSONString(), XContentType.JSON).get();
                // an index that is not acknowledged is skipped, the other indices are still processed
                if (createResponse.isAcknowledged()) {
                    // Set mapping
                    putMappingResponse = esConnection.admin().indices().preparePutMapping(index)
                            .setType(esIndex.getTypeName())
                            .setSource(mapping.toJSONString(), XContentType.JSON).get();
                    if (!putMappingResponse.isAcknowledged()) {
                        allGood = false;
                        break;
                    }
                }
            }
        }

        if (allGood) {
            return;
        }
        throw new FormFactoryElasticSearchStorageException("Failed to create indices");
    }

    /**
     * Returns the source of an upload document that matches both the submission id and the field
     * id, or null when nothing matches or the response cannot be parsed.
     */
    public Map<String, Object> getSubmissionFileData(String formUUID, String submissionId, String fieldId) throws FormFactoryElasticSearchStorageException {
        try {
            TransportClient esClient = getElasticsearchConnectionByForm(formUUID);
            String index = indices.get(UPLOADS_INDEX).getName(formUUID);

            // Both term queries sit in must clauses, so a hit needs both fields to match; size 1
            // means only the first hit is ever fetched even if several match.
            SearchResponse response = esClient.prepareSearch(index)
                    .setQuery(QueryBuilders.boolQuery()
                            .must(QueryBuilders.termQuery("submissionId", submissionId))
                            .must(QueryBuilders.termQuery("fieldId", fieldId)))
                    .setSize(1)
                    .setFetchSource(true)
                    .setExplain(false)
                    .execute().actionGet();
            if (response.getHits().getTotalHits() > 0) {
                return response.getHits().getAt(0).getSourceAsMap();
            }
            String warningMsg = String.format("Can not find the file upload with form id %s submission id %s and field id %s", formUUID, submissionId, fieldId);
            logger.warn(warningMsg);
        } catch (ElasticsearchParseException e) {
            logger.error("Failed to find file due to: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Looks up the connection name stored on the form node, then resolves it like
     * getElasticsearchConnection.
     */
    public TransportClient getElasticsearchConnectionByForm(String formUUID) throws FormFactoryElasticSearchStorageException {
        String databaseId = getESConnectionName(formUUID);
        return getElasticsearchConnection(databaseId);
    }


    /**
     * Finds a TransportClientService registered with databaseType ELASTICSEARCH and a databaseId
     * equal to the given name, and returns its underlying client.
     */
    public TransportClient getElasticsearchConnection(String databaseId) throws FormFactoryElasticSearchStorageException {
        BundleContext bundleContext = FrameworkUtil.getBundle(TransportClientService.class).getBundleContext();
        try {
            // The name is formatted into an LDAP filter; a filter that fails to parse is reported
            // below as the same unavailable-connection exception.
            Collection<ServiceReference<TransportClientService>> serviceReferences = bundleContext.getServiceReferences(
                    TransportClientService.class,
                    String.format("(&(databaseType=ELASTICSEARCH)(databaseId=%s))", databaseId)
            );
            if (serviceReferences.isEmpty()) {
                logger.warn("Elasticsearch connection is not available, indexation will resume when available");
                throw new FormFactoryElasticSearchStorageException("Elasticsearch connection is not available, indexation will resume when available");
            }
            // When several services match, the first reference returned is used; the service
            // object is cast to ElasticSearchTransportClient and its client to TransportClient.
            return (TransportClient) ((ElasticSearchTransportClient) bundleContext.getService(serviceReferences.iterator().next())).getClient();
        } catch (InvalidSyntaxException e) {
            logger.error("Elasticsearch connection is not available, indexation will resume when available", e);
            throw new FormFactoryElasticSearchStorageException("Elasticsearch connection is not available, indexation will resume when available");
        }
    }

    /**
     * The connection of the form's own save-to-Elasticsearch action, as the builder keeps it (the migration action
     * reads it there too); a missing actions/savetoesaction/esconnection path or jsonValue property raises an
     * exception.
     */
    public String getESConnectionName(String formUUID) throws FormFactoryElasticSearchStorageException {
        try {
            // Reads through the current user's session, so a form that session cannot see gives
            // the RepositoryException path.
            Node form = JCRSessionFactory.getInstance().getCurrentUserSession().getNodeByIdentifier(formUUID);
            return form.getNode("actions").getNode("savetoesaction").getNode("esconnection").getProperty("jsonValue").getString();
        } catch (RepositoryException e) {
            logger.warn("Not found es connection for form {}", formUUID, e);
            throw new FormFactoryElasticSearchStorageException("Did Not found any es connection for form", e);
        }
    }

    /**
     * Single-id convenience that wraps the id in a one-element list.
     */
    public BulkResponse deleteResult(TransportClient esConnection, String formUUID, String submissionId) {
        return this.deleteResults(esConnection, formUUID, Arrays.asList(submissionId));
    }

    /**
     * Builds one bulk request that deletes each listed submission document and every upload
     * document whose submissionId is in the list; for two submissions with three uploads between
     * them the bulk holds five deletes.
     */
    public BulkResponse deleteResults(TransportClient esConnection, String formUUID, List<String> submissionIds) {

        BulkRequestBuilder bulkRequest = esConnection.prepareBulk();

        for (String submissionId : submissionIds) {
            // Submission documents are deleted by id under type submission; the index name is
            // recomputed from formUUID on each pass.
            bulkRequest.add(esConnection.prepareDelete(getSubmissionIndexName(formUUID), "submission", submissionId));
        }

        String uploadIndex = getUploadIndexName(formUUID);
        // A count-only search (size 0) comes first so the second search can ask for exactly that
        // many hits and get all matching uploads in one page.
        long uploadCount = esConnection.prepareSearch(uploadIndex)
                .setTypes("upload")
                .setQuery(QueryBuilders.termsQuery("submissionId", submissionIds))
                .setSize(0)
                .get().getHits().getTotalHits();
        SearchResponse response = esConnection.prepareSearch(getUploadIndexName(formUUID))
                .setTypes("upload")
                .setQuery(QueryBuilders.termsQuery("submissionId", submissionIds))
                .setSize((int) uploadCount)
                .setFetchSource(true)
                .get();
        SearchHits hits = response.getHits();
        if (hits.getTotalHits() > 0) {
            // Each upload hit is deleted by its document id from the same uploads index that was
            // searched.
            Stream.of(hits.getHits()).forEach(hit -> bulkRequest.add(esConnection.prepareDelete(uploadIndex, "upload", hit.getId())));
        }

        // IMMEDIATE refresh makes the deletions visible to searches as soon as the bulk call
        // returns, which blocks until the response arrives.
        return bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).execute().actionGet();
    }

    /**
     * Queries the live workspace with JCR-SQL2 for an fcnt:formResults node whose parentForm
     * equals the form id, and returns the first match or null when there is none.
     */
    public Node getFormResultsNode(String formUUID) throws FormFactoryElasticSearchStorageException {
        try {
            QueryManagerWrapper queryManager = JCRSessionFactory.getInstance().getCurrentUserSession("live")
                    .getWorkspace()
                    .getQueryManager();
            // single quotes are doubled so the value cannot leave the string literal
            String escapedFormUUID = formUUID == null ? null : formUUID.replace("'", "''");
            Query query = queryManager
                    .createQuery(String.format("SELECT * FROM [fcnt:formResults] AS f WHERE f.[parentForm] = '%s'", escapedFormUUID), "JCR-SQL2");
            NodeIterator itr = query.execute().getNodes();
            // Only the first node is returned when several results nodes point to the same form.
            return itr.hasNext() ? itr.nextNode() : null;
        } catch (RepositoryException e) {
            logger.error("Not able to get form structure from JCR node due to: {}", e.getMessage());
            throw new FormFactoryElasticSearchStorageException("Not able to get form structure from JCR node", e);
        }
    }
    
    /**
     * Same lookup, but the live session is opened for the given locale with the site's default
     * locale as fallback.
     */
    public Node getFormResultsNode(String formUUID, Locale locale) throws FormFactoryElasticSearchStorageException {
        try {
            QueryManagerWrapper queryManager = JCRSessionFactory.getInstance().getCurrentUserSession("live", locale, SettingsBean.getInstance().getDefaultLocale())
                    .getWorkspace()
                    .getQueryManager();
            // single quotes are doubled so the value cannot leave the string literal
            String escapedFormUUID = formUUID == null ? null : formUUID.replace("'", "''");
            Query query = queryManager
                    .createQuery(String.format("SELECT * FROM [fcnt:formResults] AS f WHERE f.[parentForm] = '%s'", escapedFormUUID), "JCR-SQL2");
            NodeIterator itr = query.execute().getNodes();
            return itr.hasNext() ? itr.nextNode() : null;
        } catch (RepositoryException e) {
            logger.error("Not able to get form structure from JCR node due to: {}", e.getMessage());
            throw new FormFactoryElasticSearchStorageException("Not able to get form structure from JCR node", e);
        }
    }
}
