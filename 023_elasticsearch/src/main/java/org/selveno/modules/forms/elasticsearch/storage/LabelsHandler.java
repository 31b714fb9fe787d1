/*
 * Keeps the per-form field labels stored in an Elasticsearch index in step with the form results
 * content in the JCR repository. updateLabels reads the current label documents and rebuilds the
 * list from DEFAULT_LABELS plus one Label per translation found under the form's results node. It
 * then deletes the old documents by id and indexes the new list in a bulk built by
 * prepareCreateLabelsRequest. Label is the Jackson-mapped document shape, and its id is carried
 * beside the JSON rather than inside it.
 */
package org.selveno.modules.forms.elasticsearch.storage;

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
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.forms.elasticsearch.Constants;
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
     * Twelve entries: the same four submission metadata fields (the keys ResultsHandler writes at
     * the top level of a submission) in English, French and German, all flagged as defaults.
     * Arrays.asList gives a fixed-size list, and the same Label objects are reused on every update
     * without an id.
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

    public static class Label {

        /**
         * Kept out of the JSON, so the document id is never written into or read from the source;
         * getLabelsFromES fills it from the hit id instead.
         */
        @JsonIgnore
        private String id;

        private String fieldId;
        private String label;
        private String language;

        /**
         * Optional; set only from a translation node that has a choices property, otherwise null
         * in the document.
         */
        private String choices;

        /**
         * Serialized as defaultLabel through isDefaultLabel and setDefaultLabel; true for
         * DEFAULT_LABELS entries, false for labels built from translation nodes.
         */
        private boolean defaultLabel;

        /**
         * No-argument constructor Jackson needs when getLabelsFromES maps a hit source back into a
         * Label.
         */
        public Label() {
            super();
        }

        public Label(String fieldId, String label, String language, boolean isDefault) {
            this.fieldId = fieldId;
            this.label = label;
            this.language = language;
            this.defaultLabel = isDefault;
        }

        /**
         * Used for labels read from translation nodes, which are never defaults.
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

    /**
     * The order matters: existing labels are read first so their ids are known, then rebuilt, and
     * only then deleted and indexed again. If no formResults node matches, the labels read from
     * Elasticsearch are indexed again under their old ids. Both bulks use refresh policy NONE, so
     * the changes may not be searchable right away.
     */
    public static void updateLabels(RestHighLevelClient esConnection,
                                    ESIndex index,
                                    final String formUUID,
                                    Locale locale) throws IOException, RepositoryException {
        // This list is reused: it is cleared and refilled when a results node is found, or indexed
        // again unchanged when none is.
        List<Label> labels = getLabelsFromES(esConnection, index, formUUID);
        // Copy taken before the callback can clear labels, so deleteLabels still receives the old
        // documents with their ids.
        List<Label> oldLabels = new ArrayList<>(labels);

        // The lookup runs in the live workspace as the root user, whoever calls this method.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(getRootUser(), "live", locale, new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();

                // Only the first matching formResults node is read; any others are ignored.
                String fieldsStatement = String.format("SELECT * FROM [fcnt:formResults] AS results WHERE results.[parentForm]='%s'", formUUID);
                Query fieldsQuery = queryManager.createQuery(fieldsStatement, Query.JCR_SQL2);
                NodeIterator results = fieldsQuery.execute().getNodes();
                JCRNodeWrapper result = results.hasNext() ? (JCRNodeWrapper) results.nextNode() : null;
                if (result != null) {
                    labels.clear();
                    // Defaults go first, so a rebuilt list starts with the twelve metadata labels
                    // before the field labels.
                    labels.addAll(DEFAULT_LABELS);

                    // getNode throws when the results node has no labels child.
                    JCRNodeWrapper resultsLabelsNode = result.getNode("labels");
                    List<JCRNodeWrapper> resultsLabels = JCRContentUtils.getChildrenOfType(resultsLabelsNode, "fcnt:definitionOptionsTranslatable");
                    for (JCRNodeWrapper label : resultsLabels) {
                        // Each translation node yields its own Label, taking fieldId from the
                        // option node and label and jcr:language from the translation. A field
                        // translated into en and fr therefore gives two labels with the same
                        // fieldId.
                        NodeIterator i18ns = label.getI18Ns();
                        while (i18ns.hasNext()) {
                            NodeImpl i18n = (NodeImpl) i18ns.nextNode();
                            Label l = new Label(label.getPropertyAsString("fieldId"), i18n.getProperty("label").getString(), i18n.getProperty("jcr:language").getString());
                            if (i18n.hasProperty("choices")) {
                                l.setChoices(i18n.getProperty("choices").getString());
                            }
                            labels.add(l);
                        }
                    }
                }
                return null;
            }
        });

        // Deletion and indexing are two separate bulk calls, not one atomic step.
        deleteLabels(esConnection, index, formUUID, oldLabels);
        BulkRequest bulkRequest = new BulkRequest();
        prepareCreateLabelsRequest(bulkRequest, index, formUUID, labels);

        // The client rejects a bulk with no actions, so an empty label list sends nothing.
        if (bulkRequest.numberOfActions() > 0) {
            esConnection.bulk(bulkRequest, RequestOptions.DEFAULT);
        }
    }

    private static List<Label> getLabelsFromES(RestHighLevelClient esConnection, ESIndex index, String formUUID) throws IOException {
        String esIndex = index.getName(formUUID);

        SearchRequest searchRequest = new SearchRequest(esIndex);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        MatchAllQueryBuilder labelsQuery = QueryBuilders.matchAllQuery();
        searchSourceBuilder.query(labelsQuery);
        searchSourceBuilder.fetchSource(true);
        // At most Constants.LABEL_QUERY_SIZE documents come back, so labels past that cap are
        // neither returned nor deleted by updateLabels.
        searchSourceBuilder.size(Constants.LABEL_QUERY_SIZE);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
        Iterator<SearchHit> searchHitIterator = response.getHits().iterator();
        ObjectMapper objectMapper = new ObjectMapper();
        List<Label> labels = new ArrayList<>();
        while (searchHitIterator.hasNext()) {
            SearchHit hit = searchHitIterator.next();
            try {
                String source = hit.getSourceAsString();
                // A hit whose source cannot be mapped is logged and skipped, so it is left out of
                // the list and is not deleted later.
                Label l = objectMapper.readValue(source, Label.class);
                // The id is not in the source, so it is copied from the hit; deleteLabels
                // addresses documents by it.
                l.setId(hit.getId());
                labels.add(l);
            } catch (IOException e) {
                logger.warn("Error reading labels response", e);
            }
        }
        return labels;
    }

    private static void deleteLabels(RestHighLevelClient esConnection, ESIndex index, String formUUID, List<Label> labels) throws IOException {
        String esIndex = index.getName(formUUID);

        BulkRequest bulkRequest = new BulkRequest();

        // Each label needs an id here; those from getLabelsFromES always carry the hit id.
        for (Label l : labels) {
            bulkRequest.add(new DeleteRequest(esIndex)
                    .id(l.getId())
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.NONE));
        }

        if (bulkRequest.numberOfActions() > 0) {
            esConnection.bulk(bulkRequest, RequestOptions.DEFAULT);
        }
    }

    /**
     * Adds one index request per label to the caller's bulk and returns that same bulk without
     * sending it. A label with an id overwrites that document. Labels with a null id, such as
     * DEFAULT_LABELS and those built from the repository, are indexed without a given id.
     */
    public static BulkRequest prepareCreateLabelsRequest(BulkRequest bulkRequest, ESIndex index, String formUUID, List<Label> labels) throws JsonProcessingException {
        String esIndex = index.getName(formUUID);
        ObjectMapper objectMapper = new ObjectMapper();

        for (Label l : labels) {
            bulkRequest.add(new IndexRequest(esIndex)
                    .id(l.getId())
                    .source(objectMapper.writeValueAsString(l), XContentType.JSON)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.NONE));
        }
        return bulkRequest;
    }

    /**
     * The returned user is the one the system session in updateLabels acts as.
     */
    private static SelvenoUser getRootUser() {
        return SelvenoUserManagerService.getInstance().lookupRootUser().getSelvenoUser();
    }
}
