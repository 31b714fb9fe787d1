/*
 * Rebuilds the label documents for one form in Elasticsearch. The labels cover the built-in
 * submission columns plus every translated field label stored under the form's results node in
 * JCR. updateLabels first reads the current label documents. Then, in a root system session on the
 * live workspace, it replaces that in-memory list with the defaults and the JCR translations.
 * Last, it deletes the previously stored documents by id and bulk-indexes the new list. Label is
 * the Jackson-mapped document shape shared by the read, delete and write steps, and its
 * Elasticsearch id is kept out of the JSON source.
 */
package org.selveno.modules.formfactory.elasticsearch.storage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.apache.jackrabbit.core.NodeImpl;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.selveno.modules.formfactory.elasticsearch.Constants;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabelsHandler {

    private static Logger logger = LoggerFactory.getLogger(LabelsHandler.class);

    /**
     * Built-in column labels in English, French and German, each flagged as a default. They carry
     * no id, so an updateLabels run that finds a results node indexes them as new documents with
     * generated ids. The list from Arrays.asList is fixed-size, and the same Label instances are
     * reused across calls.
     */
    public static final List<Label> DEFAULT_LABELS = Arrays.asList(
            new Label("submissionDate", "Submission Date", "en", true),
            new Label("origin", "Origin", "en", true),
            new Label("ipAddress", "Remote Address", "en", true),
            new Label("username", "Username", "en", true),
            new Label("submissionDate", "Date de soumission", "fr", true),
            new Label("origin", "Origine", "fr", true),
            new Label("ipAddress", "Adresse distante", "fr", true),
            new Label("username", "Nom d'utilisateur", "fr", true),
            new Label("submissionDate", "Abgabetermin", "de", true),
            new Label("origin", "Ursprung", "de", true),
            new Label("ipAddress", "Remote-Adresse", "de", true),
            new Label("username", "Verwenden Sie den Namen", "de", true)
    );

    /**
     * Precondition: formUUID names the form whose label index is rewritten, and the same value
     * selects the fcnt:formResults node through its parentForm property. Only the first matching
     * results node is used. If none exists, the list read from Elasticsearch is left as it is, so
     * its documents are deleted and then re-indexed under the same ids, which keeps the label set
     * unchanged.
     */
    public static void updateLabels(TransportClient esConnection, ESIndex index,
            final String formUUID, Locale locale) throws JsonProcessingException, RepositoryException {
        final List<Label> labels = getLabelsFromES(esConnection, index, formUUID);
        // Deletion uses a copy of the ids read just above, taken before the list is cleared in
        // the callback.
        final List<Label> oldLabels = new ArrayList<>(labels);
        // The query runs as root in the live workspace, so the labels come from published content.
        // The callback fills the captured labels list and returns nothing.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(getRootUser(), "live", locale,
                new JCRCallback<Object>() {
                    @Override
                    public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                        QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
                        String fieldsStatement = String.format(
                                "SELECT * FROM [fcnt:formResults] AS results WHERE results.[parentForm]='%s'", formUUID);
                        Query fieldsQuery = queryManager.createQuery(fieldsStatement, Query.JCR_SQL2);
                        NodeIterator results = fieldsQuery.execute().getNodes();
                        JCRNodeWrapper result = results.hasNext() ? (JCRNodeWrapper) results.nextNode() : null;
                        if (result != null) {
                            // The labels read from Elasticsearch are dropped here; their documents
                            // are deleted after this callback. New labels have a null id, so Elasticsearch
                            // generates one.
                            labels.clear();
                            labels.addAll(DEFAULT_LABELS);
                            JCRNodeWrapper resultsLabelsNode = result.getNode("labels");
                            // Only children of type fcnt:definitionOptionsTranslatable under the
                            // results node's labels child become labels.
                            List<JCRNodeWrapper> resultsLabels = JCRContentUtils.getChildrenOfType(resultsLabelsNode, "fcnt:definitionOptionsTranslatable");
                            for (JCRNodeWrapper label : resultsLabels) {
                                // Each language translation of a field gives its own Label, so a
                                // field translated into two languages produces two documents that
                                // share a fieldId.
                                NodeIterator i18ns = label.getI18Ns();
                                while (i18ns.hasNext()) {
                                    NodeImpl i18n = (NodeImpl) i18ns.nextNode();
                                    Label l = new Label(label.getPropertyAsString("fieldId"), i18n.getProperty("label").getString(),
                                            i18n.getProperty("jcr:language").getString());
                                    // choices is optional per translation; when it is absent the
                                    // Label keeps null, and the default ObjectMapper writes it out
                                    // as null.
                                    if(i18n.hasProperty("choices")) {
                                        l.setChoices(i18n.getProperty("choices").getString());
                                    }
                                    labels.add(l);
                                }
                            }
                        }

                        return null;
                    }
                });
        // Deletion must come before indexing: otherwise labels that kept their ids (no results
        // node found) would be indexed and then removed. Both requests use refresh policy NONE, so
        // the changes show up in searches only after the index's next refresh.
        deleteLabels(esConnection, index, formUUID, oldLabels);
        BulkRequestBuilder bulkRequest = esConnection.prepareBulk();
        prepareCreateLabelsRequest(bulkRequest, esConnection, index, formUUID, labels);
        // An empty label list leaves the bulk request with no actions, and it is then skipped
        // rather than sent.
        if(bulkRequest.numberOfActions() > 0) {
            bulkRequest.execute().actionGet();
        }
    }

    /**
     * Reads up to Constants.LABEL_QUERY_SIZE label documents from the form's label index with a
     * match-all query and waits at most 30 seconds. Documents beyond that size are not returned,
     * so updateLabels never deletes them.
     */
    private static List<Label> getLabelsFromES(TransportClient esConnection, ESIndex index, String formUUID) {
        String esIndex= index.getName(formUUID);
        // setIndices on the next line replaces the empty index array, so the search targets only
        // this form's index and type.
        SearchRequestBuilder searchRequestBuilder = esConnection.prepareSearch((new String[]{}));
        searchRequestBuilder.setTypes(index.getTypeName()).setIndices(esIndex);
        MatchAllQueryBuilder labelsQuery = QueryBuilders.matchAllQuery();
        searchRequestBuilder.setQuery(labelsQuery);
        searchRequestBuilder.setSize(Constants.LABEL_QUERY_SIZE);
        SearchResponse response = searchRequestBuilder.setFetchSource(true).get(
                TimeValue.timeValueMillis(30000));
        Iterator<SearchHit> searchHitIterator = response.getHits().iterator();
        ObjectMapper objectMapper = new ObjectMapper();
        List<Label> labels = new ArrayList<>();
        while(searchHitIterator.hasNext()) {
            SearchHit hit = searchHitIterator.next();
            try {
                String source = hit.getSourceAsString();
                // Jackson ignores id, so it is copied from the hit after parsing. A hit whose
                // source fails to parse, including one with a property Label does not know, is
                // logged and skipped, which also keeps it out of the deletion list.
                Label l = objectMapper.readValue(source, Label.class);
                l.setId(hit.getId());
                labels.add(l);
            } catch (IOException e) {
                logger.warn("Error reading labels response", e);
            }
        }
        return labels;
    }

    /**
     * Sends one bulk request holding a delete for each stored label id and blocks until it
     * completes. With an empty list, no request is sent.
     */
    private static void deleteLabels(TransportClient esConnection, ESIndex index, String formUUID, List<Label> labels) {
        String esIndex= index.getName(formUUID);
        BulkRequestBuilder bulkRequest = esConnection.prepareBulk();
        for(Label l : labels) {
            bulkRequest.add(esConnection.prepareDelete(esIndex, index.getTypeName(),
                    l.getId()).setRefreshPolicy(WriteRequest.RefreshPolicy.NONE));
        }
        if(bulkRequest.numberOfActions() > 0) {
            bulkRequest.get();
        }
    }

    /**
     * Adds one index action per label to the caller's builder and returns that same builder,
     * leaving execution to the caller. A null id lets Elasticsearch generate one, while an
     * existing id overwrites that document.
     */
    public static BulkRequestBuilder prepareCreateLabelsRequest(BulkRequestBuilder bulkRequestBuilder, TransportClient esConnection, ESIndex index,
            String formUUID, List<Label> labels) throws JsonProcessingException {
        String esIndex = index.getName(formUUID);
        ObjectMapper objectMapper = new ObjectMapper();
        for(Label l : labels) {
            bulkRequestBuilder.add(esConnection.prepareIndex(esIndex, index.getTypeName(),
                    l.getId()).setSource(objectMapper.writeValueAsString(l), XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.NONE));
        }
        return bulkRequestBuilder;
    }

    /**
     * Root user for the system session opened by updateLabels.
     */
    private static SelvenoUser getRootUser() {
        return SelvenoUserManagerService.getInstance().lookupRootUser().getSelvenoUser();
    }

    /**
     * Document shape of one label. Jackson uses the no-argument constructor and the setters when
     * reading hits, and the getters when writing. A stored source therefore holds fieldId, label,
     * language, choices and defaultLabel, but never id.
     */
    public static class Label {

        @JsonIgnore
        private String id;
        private String fieldId;
        private String label;
        private String language;
        private String choices;
        private boolean defaultLabel;

        public Label() {
        }

        public Label(String fieldId, String label, String language, boolean isDefault) {
            this.fieldId = fieldId;
            this.label = label;
            this.language = language;
            this.defaultLabel = isDefault;
        }

        /**
         * Field labels read from JCR are built with this constructor, so they are never marked as
         * defaults.
         */
        public Label(String fieldId, String label, String language) {
            this.fieldId = fieldId;
            this.label = label;
            this.language = language;
            this.defaultLabel = false;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getChoices() {
            return choices;
        }

        public void setChoices(String choices) {
            this.choices = choices;
        }

        public boolean isDefaultLabel() {
            return defaultLabel;
        }

        public void setDefaultLabel(boolean defaultLabel) {
            this.defaultLabel = defaultLabel;
        }
    }
}
