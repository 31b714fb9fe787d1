/*
 * Quartz background job that copies every stored JCR submission of one form into Elasticsearch. It
 * takes the form UUID, locale, connection name and three index descriptions from the job data, and
 * requires the form-results admin permission before doing anything else. It then opens a system
 * session as root in the live workspace and finds the form's results node. It loads all results in
 * pages of 1000, creates the form's indices and bulk-indexes the labels. Finally it sends the
 * submissions, with any upload documents, in bulk requests of up to 1000 results. Past the
 * permission check, most failures are logged rather than rethrown.
 */
package org.selveno.modules.forms.elasticsearch.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.id.uuid.UUID;
import org.apache.jackrabbit.core.NodeImpl;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.selveno.bin.Selveno;
import org.selveno.modules.forms.elasticsearch.api.models.MigrationResult;
import org.selveno.modules.forms.elasticsearch.api.models.MigrationResultData;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.util.PermissionChecker;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.content.decorator.JCRFileNode;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.utils.LanguageCodeConverters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class ElasticsearchMigrationBackgroundJob extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchMigrationBackgroundJob.class);
    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        final String formUUID = jobDataMap.getString("formUUID");
        final Locale locale = (Locale) jobDataMap.get("locale");

        try {
            // A denied permission throws and ends the job before any Elasticsearch or JCR work
            // starts.
            if (!PermissionChecker.checkPermission("formFactoryResultsAdmin", formUUID, locale)) {
                throw new FormFactoryElasticSearchStorageException(
                    String.format("Permission %s not held on form %s", "formFactoryResultsAdmin", formUUID));
            }
        } catch (RepositoryException ex) {
            // The RepositoryException is only logged, and the exception thrown in its place
            // carries just the message.
            logger.error("Failed to check permission {} on form {}", "formFactoryResultsAdmin", formUUID, ex);
            throw new FormFactoryElasticSearchStorageException(
                String.format("Failed to check permission %s on form %s", "formFactoryResultsAdmin", formUUID));
        }

        FormESStorageService service = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        // If the bean is missing, the job ends quietly with no log entry.
        if (service != null) {
            StopWatch watch = new StopWatch("migrate-form-elasticsearch");
            watch.start(String.format("Store form: %s", formUUID));

            final String connectionName = jobDataMap.getString("esConnectionName");

            try {
                final RestHighLevelClient esConnection = service.getElasticsearchConnection(connectionName);
                // Each index description arrives as a plain map in the job data, so ESIndex
                // rebuilds it from the name, typeName, mappingFile and settingsFile keys.
                final ESIndex labelIndex = new ESIndex((Map<String, Object>) jobDataMap.get("labelsIndex"));
                final ESIndex submissionsIndex = new ESIndex((Map<String, Object>) jobDataMap.get("submissionsIndex"));
                final ESIndex uploadsIndex = new ESIndex((Map<String, Object>) jobDataMap.get("uploadsIndex"));

                final SelvenoUser selvenoUser = SelvenoUserManagerService.getInstance().lookup("root").getSelvenoUser();
                // Reads run as root through a system session on the live workspace, with the job's
                // locale.
                JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(selvenoUser, "live", locale, new JCRCallback<Object>() {
                    @Override
                    public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                        JCRNodeWrapper formNode = session.getNodeByUUID(formUUID);
                        JCRNodeWrapper resultsNode = getFormResultsNode(formUUID, session);

                        // A missing form node or results node makes the callback return without
                        // indexing or logging anything.
                        if (formNode != null && resultsNode != null) {
                            try {
                                List<MigrationResult> resultList = new ArrayList<>();
                                // Results are gathered before the indices are created. A JCR
                                // failure during retrieval is only logged, so the list may hold
                                // fewer results than the repository.
                                retrieveJCRResults(resultsNode, session, resultList, 0);
                                service.createIndicesForForm(esConnection, formUUID);

                                // Labels go in a single bulk request, and its response is not
                                // checked for item failures.
                                List<LabelsHandler.Label> labelList = prepareLabels(resultsNode);
                                BulkRequest labelsBulkRequest = new BulkRequest();
                                LabelsHandler.prepareCreateLabelsRequest(labelsBulkRequest, labelIndex, formUUID, labelList);
                                esConnection.bulk(labelsBulkRequest, RequestOptions.DEFAULT);

                                // Each partition of up to 1000 results gets its own bulk request
                                // and is sent in turn on the one JCR session. Bulk failures are
                                // logged, and the success message below is logged only without them.
                                final boolean[] bulkFailed = {false};
                                // Partitioning 2500 results gives requests of 1000, 1000 and 500
                                // results. A flag in a one-element array lets the lambda record a
                                // failure, because captured locals must be effectively final.
                                ListUtils.partition(resultList, 1000).forEach(list -> {
                                    BulkRequest bulkRequest = new BulkRequest();
                                    list.forEach(result -> {
                                        try {
                                            // prepareSubmission may add upload index requests to
                                            // this same bulk request before the submission's own
                                            // request is added. A result that throws is skipped
                                            // and logged, and the others in the partition still go
                                            // out.
                                            JSONObject submission = prepareSubmission(session, result, formNode, esConnection, uploadsIndex, bulkRequest);
                                            bulkRequest.add(ResultsHandler.prepareRequest(submissionsIndex, submission.getString("id"), formUUID, submission));
                                        } catch (Exception ex) {
                                            logger.error("Failed to migrate results in elasticsearch for form[{}]", formUUID, ex);
                                        }
                                    });

                                    try {
                                        BulkResponse bulkResponse = esConnection.bulk(bulkRequest, RequestOptions.DEFAULT);
                                        // Item-level bulk failures do not throw, so the response
                                        // has to be checked separately from the IOException case.
                                        if (bulkResponse.hasFailures()) {
                                            bulkFailed[0] = true;
                                            logger.error("Bulk migration request for form[{}] had failures: {}", formUUID, bulkResponse.buildFailureMessage());
                                        }
                                    } catch (IOException e) {
                                        bulkFailed[0] = true;
                                        logger.error("Failed to execute bulk migration request for form[{}]", formUUID, e);
                                    }
                                });

                                if (bulkFailed[0]) {
                                    logger.error("Failed to migrate all results of form[{}] to elasticsearch", formUUID);
                                } else {
                                    logger.info("Successfully migrated form[{}] results to elasticsearch!", formUUID);
                                }
                            } catch (IOException | FormFactoryElasticSearchStorageException e) {
                                logger.error("Failed to migrate form[{}] to elasticsearch", formUUID, e);
                            }
                        }
                        return null;
                    }
                });
            } catch (FormFactoryElasticSearchStorageException e) {
                logger.error("Error with backend storage", e);
            } finally {
                watch.stop();
                logger.info("{}", watch.prettyPrint());
            }
            logger.debug("Finished migrating form from JCR -> Elasticsearch");
        }
    }

    /**
     * The result starts with the default labels and adds one Label for each translation node of
     * each translatable label definition. For example, two definitions with two languages each
     * give the defaults plus four labels. A missing labels node makes getNode throw.
     */
    private List<LabelsHandler.Label> prepareLabels(JCRNodeWrapper resultsNode) throws RepositoryException {
        List<LabelsHandler.Label> labels = new ArrayList<>();
        labels.addAll(LabelsHandler.DEFAULT_LABELS);

        final JCRNodeWrapper resultsLabelsNode = resultsNode.getNode("labels");
        List<JCRNodeWrapper> resultsLabels = JCRContentUtils.getChildrenOfType(resultsLabelsNode, "fcnt:definitionOptionsTranslatable");
        for (JCRNodeWrapper label : resultsLabels) {
            NodeIterator i18ns = label.getI18Ns();
            while (i18ns.hasNext()) {
                NodeImpl i18n = (NodeImpl) i18ns.nextNode();

                LabelsHandler.Label l = new LabelsHandler.Label(label.getProperty("fieldId").getString(),
                        i18n.getProperty("label").getString(),
                        i18n.getProperty("jcr:language").getString());
                // Choices are optional, so a translation without them keeps the Label's default.
                if (i18n.hasProperty("choices")) {
                    l.setChoices(i18n.getProperty("choices").getString());
                }
                labels.add(l);
            }
        }
        return labels;
    }

    /**
     * Builds the submission document for one stored result. The submission id is a new random UUID
     * rather than the JCR identifier, and the upload documents link to the submission through that
     * id. Each value is matched to the first step that has a child node with the same name as the
     * value's node. A value with no matching step is left out without any log entry.
     */
    private JSONObject prepareSubmission(JCRSessionWrapper session, MigrationResult result, JCRNodeWrapper form, RestHighLevelClient esConnection, ESIndex uploadIndex, BulkRequest bulkRequest) throws RepositoryException, JSONException {
        final String submissionId = UUID.randomUUID().toString();
        final String formId = form.getIdentifier();

        JSONObject submission = new JSONObject();
        JSONArray fields = new JSONArray();
        submission.put("username", result.getUsername());
        submission.put("id", submissionId);
        submission.put("submissionDate", result.getSubmissionDate());
        submission.put("name", form.getName());
        submission.put("formId", formId);
        submission.put("origin", result.getOrigin());
        submission.put("ipAddress", result.getIp());
        submission.put("fields", fields);

        List<JCRNodeWrapper> stepsList = JCRContentUtils.getChildrenOfType(form, "fcnt:step");

        result.getResults().forEach(resultData -> {
            stepsList.stream()
                    .filter(stepNode -> getNode(stepNode, resultData.getNode().getName()) != null)
                    .findFirst()
                    .ifPresent(stepNode -> {
                        JSONObject field = new JSONObject();
                        try {
                            JCRNodeWrapper fieldNode = getNode(stepNode ,resultData.getNode().getName());
                            field.put("fieldId",fieldNode.getIdentifier());
                            field.put("label", fieldNode.getName());

                            // For ordinary fields, the values are stored both in the fields array
                            // under result and as a top-level key named after the field.
                            if(!fieldNode.isNodeType("fcnt:fileUploadDefinition")){
                                field.put("result", resultData.getValues());

                                // This condition is true unless a validations child exists and
                                // itself has a required child, so only required fields lack the
                                // optional flag.
                                if(!fieldNode.hasNode("validations")||
                                        (fieldNode.hasNode("validations") && !fieldNode.getNode("validations").hasNode("required"))){
                                    field.put("optional", true);
                                }

                                fields.put(field);
                                submission.put(fieldNode.getName(), resultData.getValues());
                            } else {
                                // The first stored value of an upload field is JSON whose url
                                // names the file. The url is URL-decoded and stripped of the
                                // context path plus /files/live, giving the JCR path. With context
                                // path /ctx, /ctx/files/live/sites/a/b.pdf becomes /sites/a/b.pdf.
                                JSONObject jsonResult = new JSONObject((String) resultData.getValues().get(0));
                                JCRFileNode fileNode = (JCRFileNode)session.getNode(URLDecoder.decode(jsonResult.getString("url"), "UTF-8").replace(Selveno.getContextPath()+"/files/live",""));
                                UploadsHandler.UploadField upload = UploadsHandler.handleUploadMigration(
                                        esConnection,
                                        uploadIndex,
                                        formId,
                                        submissionId,
                                        fieldNode,
                                        fileNode);

                                // The upload's index request goes into the caller's bulk request,
                                // so it is sent in the same call as the submissions.
                                bulkRequest.add(upload.getPreparedIndex());

                                ObjectMapper mapper = new ObjectMapper();
                                // The upload info is serialized with Jackson and re-read as a
                                // JSONObject so it can be merged with the base field entry.
                                JSONObject obj = new JSONObject(mapper.writeValueAsString(upload.getUploadFieldInfo()));
                                obj.put("rendererName", "fileUpload");

                                fields.put(Utilities.mergeJSONObjects(field, obj));
                                submission.put(fieldNode.getName(), upload.getUploadFieldInfo().getName());
                            }
                        } catch (RepositoryException | JSONException | IOException ex) {
                            // A field that fails here is left out of the fields array. An upload
                            // field may still have added its index request before the failure.
                            logger.error("Failed to create json representation of field result: {}", field.toString(), ex);
                        }
                    });
        });

        return submission;
    }

    /**
     * Returns null both when the child is absent and when the lookup throws, so callers cannot
     * tell the two apart.
     */
    private JCRNodeWrapper getNode(JCRNodeWrapper node, String path) {
        try {
            return node.hasNode(path) ? node.getNode(path) : null;
        } catch (RepositoryException ex) {
            return null;
        }
    }

    /**
     * Appends results to resultList one page of 1000 at a time, newest first, recursing with the
     * next offset. Setting the fallback locale from the form's building language affects every
     * later read on this shared session, including the label and submission reads.
     */
    private void retrieveJCRResults(JCRNodeWrapper resultsNode, JCRSessionWrapper session, List<MigrationResult> resultList, long offset) {
        long pageCount = 0;
        try {
            final String buildingLang = resultsNode.getProperty("buildingLang").getString();
            session.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(buildingLang));

            String queryString = new StringBuilder("SELECT * FROM [")
                    .append("fcnt:result")
                    .append("] AS child WHERE ISDESCENDANTNODE(child,'")
                    .append(resultsNode.getPath()).append("') ORDER BY [jcr:created] DESC").toString();
            QueryManager qm = session.getWorkspace().getQueryManager();
            Query query = qm.createQuery(queryString, Query.JCR_SQL2);
            query.setLimit(1000);
            query.setOffset(offset);
            final QueryResult results = query.execute();
            final NodeIterator ni = results.getNodes();

            // An empty page ends paging, for example when the total is an exact multiple of 1000.
            if (!ni.hasNext()) {
                return;
            }

            while (ni.hasNext()) {
                final JCRNodeWrapper jcrResult = (JCRNodeWrapper) ni.next();
                // Each node counts toward the page size even if reading it fails below, so one bad
                // result does not stop paging early.
                pageCount++;
                try {
                    String username = jcrResult.getProperty("jcr:createdBy").getString();
                    String submissionDate = jcrResult.getProperty("jcr:created").getString();
                    String origin = jcrResult.getProperty("origin").getString();
                    String ip_address = null;

                    // ip_address is optional and stays null when absent.
                    if (jcrResult.hasProperty("ip_address")) {
                        ip_address = jcrResult.getProperty("ip_address").getString();
                    }

                    List<MigrationResultData> formData = new LinkedList<>();
                    final JCRNodeIteratorWrapper data = jcrResult.getNodes();
                    while (data.hasNext()) {
                        final JCRNodeWrapper field = (JCRNodeWrapper) data.next();
                        // Only child nodes with a result property become field data, and other
                        // children are ignored.
                        if (field.hasProperty("result")) {
                            MigrationResultData result = new MigrationResultData(field, convertValueWrapperToList(field.getProperty("result").getValues()));
                            formData.add(result);
                        }
                    }
                    MigrationResult result = new MigrationResult(jcrResult.getIdentifier(), username, submissionDate, origin, formData);
                    result.setIp(ip_address);
                    resultList.add(result);
                } catch (RepositoryException ex) {
                    logger.error("Failed to retrieve result from JCR", ex);
                }
            }
        } catch (RepositoryException ex) {
            // A failed query leaves pageCount at zero, so paging stops here.
            logger.error("Failed to retrieve results from JCR", ex);
        }

        // A full page means more results may follow
        if (pageCount == 1000) {
            // With 2500 results, pages at offsets 0 and 1000 are full (1000 nodes each), and
            // the page at 2000 holds 500, so 500 is not 1000 and recursion stops.
            retrieveJCRResults(resultsNode, session, resultList, offset+1000);
        }
    }

    /**
     * Keeps the order and count of the values. A value whose string form cannot be read falls back
     * to its toString.
     */
    private List<String> convertValueWrapperToList(JCRValueWrapper[] values) {
        List<String> valuesList = new ArrayList<>();
        Arrays.stream(values).forEach((v) -> {
            try {
                valuesList.add(v.getString());
            } catch (RepositoryException e) {
                valuesList.add(v.toString());
            }
        });
        return valuesList;
    }

    /**
     * Single quotes in the UUID are doubled to escape them in the JCR-SQL2 string literal. The
     * query has no ORDER BY, so if several results nodes match, the one returned depends on the
     * repository's result order. No match yields null.
     */
    private JCRNodeWrapper getFormResultsNode(String formUUID, JCRSessionWrapper session) throws RepositoryException {
        final QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
        final Query query = queryManager.createQuery(String.format("SELECT * FROM [fcnt:formResults] AS f WHERE f.[parentForm] = '%s'",
                formUUID != null ? formUUID.replace("'", "''") : null), Query.JCR_SQL2);

        final NodeIterator itr = query.execute().getNodes();
        return itr.hasNext() ? (JCRNodeWrapper) itr.nextNode() : null;
    }
}
