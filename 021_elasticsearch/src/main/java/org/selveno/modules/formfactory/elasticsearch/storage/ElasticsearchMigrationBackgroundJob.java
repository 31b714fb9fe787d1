/*
 * Quartz background job that copies one form's stored results from the JCR repository into
 * Elasticsearch. After a permission check it opens a session as root on the live workspace, finds
 * the form and its results node, and reads every fcnt:result under that node, page by page, into
 * MigrationResult objects held in memory. Then it creates the form's indices and sends the labels
 * in one bulk request. Last, it sends the submissions in bulk batches, and file uploads join the
 * batch of their submission. Job data must hold formUUID, locale, esConnectionName and three index
 * maps in the ESIndex.toMap layout; a result or field that fails is logged and skipped rather than
 * stopping the job.
 */
package org.selveno.modules.formfactory.elasticsearch.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.selveno.modules.formfactory.elasticsearch.api.models.MigrationResult;
import org.selveno.modules.formfactory.elasticsearch.api.models.MigrationResultData;
import org.selveno.modules.formfactory.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.formfactory.elasticsearch.util.PermissionChecker;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;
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

    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        final String formUUID = jobDataMap.getString("formUUID");
        final Locale locale = (Locale) jobDataMap.get("locale");

        try {
            // A RepositoryException here is rethrown as a storage exception, which ends the job
            // before anything is read or written.
            PermissionChecker.checkPermission("formFactoryResultsAdmin", formUUID, locale);
        } catch (RepositoryException ex) {
            logger.error("Failed to check permission {} on form {}", "formFactoryResultsAdmin", formUUID, ex);
            throw new FormFactoryElasticSearchStorageException(String.format("Failed to check permission %s on form %s", "formFactoryResultsAdmin", formUUID));
        }

        final FormESStorageService service = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        // If the bean lookup yields null, the job ends here and logs nothing.
        if (service != null) {
            // The StopWatch spans connection, reading and indexing; the finally block stops and
            // prints it even when getting the connection throws.
            final StopWatch watch = new StopWatch("migrate-form-elasticsearch");
            watch.start(String.format("Store form: %s", formUUID));
            final String connectionName = jobDataMap.getString("esConnectionName");
            try {
                TransportClient esConnection = service.getElasticsearchConnection(connectionName);
                // Each map must use the keys written by ESIndex.toMap; the raw cast is unchecked,
                // so a wrong value type only fails when the constructor casts it.
                final ESIndex labelIndex = new ESIndex((Map) jobDataMap.get("labelsIndex"));
                final ESIndex submissionsIndex = new ESIndex((Map) jobDataMap.get("submissionsIndex"));
                final ESIndex uploadsIndex = new ESIndex((Map) jobDataMap.get("uploadsIndex"));

                SelvenoUser selvenoUser = SelvenoUserManagerService.getInstance().lookup("root").getSelvenoUser();
                // The callback runs as the root user on the live workspace in the job's locale.
                JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(selvenoUser, "live", locale, new JCRCallback<Object>() {
                    @Override
                    public Object doInJCR(final JCRSessionWrapper session) throws RepositoryException {
                        JCRNodeWrapper formNode = session.getNodeByUUID(formUUID);
                        JCRNodeWrapper resultsNode = ElasticsearchMigrationBackgroundJob.this.getFormResultsNode(formUUID, session);
                        // If the form or its results node is missing, nothing is migrated and
                        // nothing is logged; the callback returns null in every case.
                        if (formNode != null && resultsNode != null) {
                            try {
                                List<MigrationResult> resultList = new ArrayList<>();
                                // All results are read into memory before the indices are created.
                                // A result that fails to read is logged inside and left out; the
                                // others are still read.
                                ElasticsearchMigrationBackgroundJob.this.retrieveJCRResults(resultsNode, session, resultList, 0L);
                                // Indices are created only after reading ends, and reading never
                                // throws because retrieveJCRResults logs its own errors.
                                service.createIndicesForForm(esConnection, formUUID);
                                // The labels are sent in one bulk request and complete before any
                                // submission batch starts.
                                List<LabelsHandler.Label> labelList = ElasticsearchMigrationBackgroundJob.this.prepareLabels(resultsNode);
                                BulkRequestBuilder labelsBulkRequest = esConnection.prepareBulk();
                                LabelsHandler.prepareCreateLabelsRequest(labelsBulkRequest, esConnection, labelIndex, formUUID, labelList);
                                labelsBulkRequest.execute().actionGet();
                                // Batches of 1000 results, so 2500 results give batches of 1000,
                                // 1000 and 500. Each batch is one bulk request. Batches run one
                                // after another on this thread, as they share one session.
                                List<List<MigrationResult>> partitions = ListUtils.partition(resultList, 1000);
                                // A one-element array, because a lambda can only capture
                                // effectively final locals, yet it must record a failure.
                                final boolean[] bulkFailed = {false};
                                partitions.forEach((list) -> {
                                    BulkRequestBuilder bulkRequest = esConnection.prepareBulk();
                                    list.forEach((result) -> {
                                        try {
                                            // prepareSubmission may add upload index requests to
                                            // this batch before the submission request itself is
                                            // added. A result that throws is logged and left out;
                                            // the rest of the batch still goes.
                                            JSONObject submission = ElasticsearchMigrationBackgroundJob.this.prepareSubmission(session, result, formNode, esConnection, uploadsIndex, bulkRequest);
                                            bulkRequest.add(ResultsHandler.prepareRequest(esConnection, submissionsIndex, submission.getString("id"), formUUID, submission));
                                        } catch (Exception ex) {
                                            ElasticsearchMigrationBackgroundJob.logger.error("Failed to migrate results in elasticsearch for form[{}]", formUUID, ex);
                                        }

                                    });
                                    // Each batch runs synchronously. A failed item sets
                                    // bulkFailed, but the later batches still run, so the final
                                    // log reports whether any item of any batch failed.
                                    BulkResponse bulkResponse = bulkRequest.execute().actionGet();
                                    if (bulkResponse.hasFailures()) {
                                        bulkFailed[0] = true;
                                        ElasticsearchMigrationBackgroundJob.logger.error("Bulk migration request for form[{}] had failures: {}", formUUID, bulkResponse.buildFailureMessage());
                                    }
                                });
                                if (bulkFailed[0]) {
                                    ElasticsearchMigrationBackgroundJob.logger.error("Failed to migrate all results of form[{}] to elasticsearch", formUUID);
                                } else {
                                    ElasticsearchMigrationBackgroundJob.logger.info("Successfully migrated form[{}] results to elasticsearch!", formUUID);
                                }
                            } catch (FormFactoryElasticSearchStorageException | JsonProcessingException e) {
                                ElasticsearchMigrationBackgroundJob.logger.error("Failed to migrate form[{}] to elasticsearch", formUUID, e);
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
     * Begins with the default labels, then adds one label for each translation of each
     * fcnt:definitionOptionsTranslatable child of the "labels" node, taking fieldId from the label
     * node and the text and language from the translation. For example, two fields each translated
     * into en and fr add four labels. Choices are copied only when the translation has them.
     */
    private List<LabelsHandler.Label> prepareLabels(JCRNodeWrapper resultsNode) throws RepositoryException {
        List<LabelsHandler.Label> labels = new ArrayList<>();
        labels.addAll(LabelsHandler.DEFAULT_LABELS);
        JCRNodeWrapper resultsLabelsNode = resultsNode.getNode("labels");
        List<JCRNodeWrapper> resultsLabels = JCRContentUtils.getChildrenOfType(resultsLabelsNode, "fcnt:definitionOptionsTranslatable");

        for (JCRNodeWrapper label : resultsLabels) {
            NodeIterator i18ns = label.getI18Ns();

            while (i18ns.hasNext()) {
                NodeImpl i18n = (NodeImpl) i18ns.nextNode();
                LabelsHandler.Label l = new LabelsHandler.Label(label.getProperty("fieldId").getString(), i18n.getProperty("label").getString(), i18n.getProperty("jcr:language").getString());
                if (i18n.hasProperty("choices")) {
                    l.setChoices(i18n.getProperty("choices").getString());
                }

                labels.add(l);
            }
        }

        return labels;
    }

    /**
     * Builds one submission document under a new random UUID, so each run gives new ids. Each
     * result value is matched to the first fcnt:step that has a child with the same name as the
     * value's node; a value whose node is under no step is dropped.
     */
    private JSONObject prepareSubmission(final JCRSessionWrapper session, final MigrationResult result, final JCRNodeWrapper form, final TransportClient esConnection, final ESIndex uploadIndex, final BulkRequestBuilder bulkRequestBuilder) throws RepositoryException, JSONException {
        String submissionId = UUID.randomUUID().toString();
        String formId = form.getIdentifier();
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
        // The matching child is looked up once in the filter and again in the body; getNode
        // returns null on any repository error, so an error counts as no match.
        result.getResults().forEach((resultData) -> stepsList.stream().filter((stepNode) -> getNode(stepNode, resultData.getNode().getName()) != null).findFirst().ifPresent((stepNode) -> {
            JSONObject field = new JSONObject();

            try {
                JCRNodeWrapper fieldNode = ElasticsearchMigrationBackgroundJob.this.getNode(stepNode, resultData.getNode().getName());
                field.put("fieldId", fieldNode.getIdentifier());
                field.put("label", fieldNode.getName());
                // For ordinary fields the values go both into the fields array and under a
                // top-level key named after the field.
                if (!fieldNode.isNodeType("fcnt:fileUploadDefinition")) {
                    field.put("result", resultData.getValues());
                    // This reduces to "no required child under validations", so a field with no
                    // validations node is optional too.
                    if (!fieldNode.hasNode("validations") || fieldNode.hasNode("validations") && !fieldNode.getNode("validations").hasNode("required")) {
                        field.put("optional", true);
                    }

                    fields.put(field);
                    submission.put(fieldNode.getName(), resultData.getValues());
                } else {
                    // For an upload, the first value holds JSON with a URL; it is URL-decoded as
                    // UTF-8 and every "/files/live" is removed to get the repository path, so
                    // "/files/live/a/b%20c.pdf" becomes "/a/b c.pdf".
                    JSONObject jsonResult = new JSONObject((String) resultData.getValues().get(0));
                    JCRFileNode fileNode = (JCRFileNode) session.getNode(URLDecoder.decode(jsonResult.getString("url"), "UTF-8").replace("/files/live", ""));
                    UploadsHandler.UploadField upload = UploadsHandler.handleUploadMigration(esConnection, uploadIndex, formId, submissionId, fieldNode, fileNode);
                    // The upload's index request goes into the same batch bulk request as the
                    // submission.
                    bulkRequestBuilder.add(upload.getPreparedIndex());
                    ObjectMapper mapper = new ObjectMapper();
                    // The upload info is written to JSON by Jackson, read back as a JSONObject,
                    // marked with the fileUpload renderer and merged with the basic field entry;
                    // the top-level key holds only the upload's name.
                    JSONObject obj = new JSONObject(mapper.writeValueAsString(upload.getUploadFieldInfo()));
                    obj.put("rendererName", "fileUpload");
                    fields.put(Utilities.mergeJSONObjects(field, obj));
                    submission.put(fieldNode.getName(), upload.getUploadFieldInfo().getName());
                }
            } catch (RepositoryException | JSONException | IOException ex) {
                ElasticsearchMigrationBackgroundJob.logger.error("Failed to create json representation of field result: {}", field.toString(), ex);
            }

        }));
        return submission;
    }

    private JCRNodeWrapper getNode(JCRNodeWrapper node, String path) {
        try {
            return node.hasNode(path) ? node.getNode(path) : null;
        } catch (RepositoryException ex) {
            return null;
        }
    }

    /**
     * Reads results in pages of 1000, newest first, and recurses after each page of 1000 nodes.
     * For example, with 2000 results, pages at offset 0 and 1000 are full, and the query at
     * offset 2000 returns nothing and stops.
     */
    private void retrieveJCRResults(final JCRNodeWrapper resultsNode, final JCRSessionWrapper session, final List<MigrationResult> resultList, final long offset) {
        long pageCount = 0;
        try {
            // A missing buildingLang property throws, which is caught below, leaves pageCount at 0
            // and ends the paging.
            String buildingLang = resultsNode.getProperty("buildingLang").getString();
            session.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(buildingLang));
            // Each page repeats the same query and ordering, and only the offset changes between
            // recursive calls.
            String queryString = (new StringBuilder("SELECT * FROM [fcnt:result] AS child WHERE ISDESCENDANTNODE(child,'")).append(resultsNode.getPath()).append("') ORDER BY [jcr:created] DESC").toString();
            QueryManager qm = session.getWorkspace().getQueryManager();
            Query query = qm.createQuery(queryString, "JCR-SQL2");
            query.setLimit(1000L);
            query.setOffset(offset);
            QueryResult results = query.execute();
            NodeIterator ni = results.getNodes();
            // An empty page returns at once, so pageCount is never checked and the recursion
            // stops.
            if (!ni.hasNext()) {
                return;
            }

            while (ni.hasNext()) {
                JCRNodeWrapper jcrResult = (JCRNodeWrapper) ni.next();
                // The count includes nodes that fail to read, so a bad result does not end the
                // paging early.
                pageCount++;
                try {
                    // createdBy, created and origin are required, and a missing one drops the
                    // whole result with a log; ip_address is optional and stays null when absent.
                    String username = jcrResult.getProperty("jcr:createdBy").getString();
                    String submissionDate = jcrResult.getProperty("jcr:created").getString();
                    String origin = jcrResult.getProperty("origin").getString();
                    String ip_address = null;
                    if (jcrResult.hasProperty("ip_address")) {
                        ip_address = jcrResult.getProperty("ip_address").getString();
                    }

                    List<MigrationResultData> formData = new LinkedList<>();
                    JCRNodeIteratorWrapper data = jcrResult.getNodes();

                    while (data.hasNext()) {
                        JCRNodeWrapper field = (JCRNodeWrapper) data.next();
                        // Child nodes without a result property are skipped; each of the others is
                        // kept with its node and its values as strings.
                        if (field.hasProperty("result")) {
                            MigrationResultData result = new MigrationResultData(field, this.convertValueWrapperToList(field.getProperty("result").getValues()));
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
            logger.error("Failed to retrieve results from JCR", ex);
        }

        // A failed or partial page holds fewer than 1000 nodes, which ends the paging.
        if (pageCount == 1000L) {
            this.retrieveJCRResults(resultsNode, session, resultList, offset + 1000L);
        }
    }

    /**
     * Keeps the order of the values; a value whose getString fails is added as its toString form
     * instead, and an empty array gives an empty list.
     */
    private List<String> convertValueWrapperToList(JCRValueWrapper[] values) {
        List<String> valuesList = new ArrayList<>();
        Arrays.stream(values).forEach(v -> {
            try {
                valuesList.add(v.getString());
            } catch (RepositoryException e) {
                valuesList.add(v.toString());
            }
        });

        return valuesList;
    }

    /**
     * Returns the first fcnt:formResults node whose parentForm equals the form UUID, or null when
     * there is none; the query has no ORDER BY, so if there are several, the one returned is the
     * first the query yields.
     */
    private JCRNodeWrapper getFormResultsNode(String formUUID, JCRSessionWrapper session) throws RepositoryException {
        QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
        Query query = queryManager.createQuery(String.format("SELECT * FROM [fcnt:formResults] AS f WHERE f.[parentForm] = '%s'", formUUID), "JCR-SQL2");
        NodeIterator itr = query.execute().getNodes();
        return itr.hasNext() ? (JCRNodeWrapper) itr.nextNode() : null;
    }
}
