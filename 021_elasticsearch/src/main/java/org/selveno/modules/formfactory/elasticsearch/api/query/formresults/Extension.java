/*
 * Serves the formResults query: a paged, date-filtered list of a form's submissions read from
 * Elasticsearch, with each field's answers turned into display values through the stored field
 * labels. The resolver gets the connection and index names from FormESStorageService, loads the
 * labels first, then searches the submissions newest first and builds FormField objects for each
 * hit. processLabel and resolveResult share two per-request maps: the first fills them for each
 * new field id and the second reads them, so a field must be processed before its result is
 * resolved. The form's repository title names the returned FormResults.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query.formresults;

import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.selveno.modules.formfactory.elasticsearch.Constants;
import org.selveno.modules.formfactory.elasticsearch.api.models.FormField;
import org.selveno.modules.formfactory.elasticsearch.api.models.FormResult;
import org.selveno.modules.formfactory.elasticsearch.api.models.FormResults;
import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.selveno.modules.formfactory.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.formfactory.elasticsearch.api.query.GqlFormWrongInputException;
import org.selveno.modules.formfactory.elasticsearch.api.query.QueryUtils;
import org.selveno.modules.formfactory.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLTypeExtension(FFESQuery.class)
public class Extension {
    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    @GraphQLField
    public static FormResults formResults(
            @GraphQLNonNull @GraphQLName("formId") @GraphQLDescription("Form id for from results count") String formId,
            @GraphQLName("page") @GraphQLDescription("From number of page") Integer page,
            @GraphQLName("size") @GraphQLDescription("page size") Integer size,
            @GraphQLName("startDate") @GraphQLDescription("Start date filter") String startDate,
            @GraphQLName("endDate") @GraphQLDescription("End date filter") String endDate,
            @GraphQLName("language") @GraphQLDescription("Current UI language") String language
    ) throws IOException {
        // Defaults apply before validation: a missing page becomes 1 and a missing size becomes
        // 100. A size of 0 passes the check below and asks for no hits.
        size = size != null ? size : 100;
        page = page != null ? page : 1;

        if (page <= 0) throw new GqlFormWrongInputException("page number can not be 0 or negative");
        if (size < 0) throw new GqlFormWrongInputException("size can not be negative");

        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            TransportClient esConnection = fss.getElasticsearchConnectionByForm(formId);
            String indexName = fss.getSubmissionIndexName(formId);

            // DataFetchingException is not among the types caught below, so this message reaches
            // the client unchanged.
            if (!QueryUtils.doesIndexExist(esConnection, indexName)) throw new DataFetchingException("No indices available");

            // Labels are loaded once per request and reused for every hit and every field.
            List<Label> labels = loadFieldLabels(fss, esConnection, formId);

            // Pages are 1-based. For example, page 3 with size 20 skips 40 hits, and page 1 skips
            // none.
            int offset = page > 1
                    ? size * (page - 1)
                    : 0;

            // Per-request caches. processedLabels maps each field id to its Label or to null.
            // keyValueFields holds option key to display value maps for list-style choices.
            // labelObjects holds the raw choice JSON for object-style choices.
            Map<String, Label> processedLabels = new HashMap<>();
            Map<String, Map<String, Object>> keyValueFields = new HashMap<>();
            Map<String, String> labelObjects = new HashMap<>();

            // Sorting by submissionDate in descending order puts the newest submissions on page 1.
            SearchResponse response = esConnection.prepareSearch(indexName)
                    .setTypes("submission")
                    .setQuery(createQueryBuildByFilters(startDate, endDate))
                    .setFrom(offset)
                    .setSize(size)
                    .addSort("submissionDate", SortOrder.DESC)
                    .get();

            List<FormResult> formResultList = new ArrayList<>();

            for (SearchHit hit : response.getHits().getHits()) {
                // Source values are cast directly, so a missing key yields null for these metadata
                // strings.
                String date = (String) hit.getSourceAsMap().get("submissionDate");
                String origin = (String) hit.getSourceAsMap().get("origin");
                String remoteAddress = (String) hit.getSourceAsMap().get("ipAddress");
                String username = (String) hit.getSourceAsMap().get("username");
                // Each entry is a map that is read below for fieldId, rendererName, label and
                // result.
                List<Map<String, Object>> fields = (List<Map<String, Object>>) hit.getSourceAsMap().get("fields");

                List<FormField> formFields = fields.stream()
                    .map(fieldMap -> {
                        String fieldId = (String) fieldMap.get("fieldId");

                        String rendererName = (String) fieldMap.get("rendererName");

                        // Uses containsKey rather than a null check, so a field id without a label
                        // is searched for only once, even though null is stored for it.
                        if (!processedLabels.containsKey(fieldId)) {
                            processedLabels.put(fieldId, processLabel(fieldId,labels, keyValueFields, labelObjects));
                        }

                        // File uploads skip value resolution: the whole field map is serialised to
                        // a JSON string and returned as the single result entry.
                        if (rendererName != null && rendererName.equals("fileUpload")) {
                            Label label = processedLabels.get(fieldId);
                            return new FormField(
                                    label != null ? label.getLabel() : null,
                                    (String) fieldMap.get("label"),
                                    fieldId,
                                    Arrays.asList(new JSONObject(fieldMap).toString())
                                );
                            }

                            // Without a label, the stored result list is returned as it is. With a
                            // label, resolveResult may replace keys with display values.
                            Label label = processedLabels.get(fieldId);
                            return new FormField(
                                    label != null ? label.getLabel() : null,
                                    (String) fieldMap.get("label"),
                                    fieldId,
                                    label != null ? resolveResult(label, fieldMap, keyValueFields, labelObjects) : (List<String>) fieldMap.get("result")
                            );

                        }).collect(Collectors.toList());
                // The Elasticsearch document id becomes the result's id.
                formResultList.add(new FormResult(hit.getId(), username, date, origin, remoteAddress, formFields));
            }
            // A null language gives a null locale to getFormResultsNode.
            FormResults formResults = new FormResults(formResultList, labels, getFormName(formId, language != null ? Locale.forLanguageTag(language) : null, fss));
            // totalHits counts every match of the filter, not just this page, so the paging info
            // reflects the full result set.
            formResults.setPageInfo(response.getHits().totalHits, page, size);
            return formResults;
        } catch (FormFactoryElasticSearchStorageException | RepositoryException e) {
            logger.error("Error with backend storage", e);
            throw new DataFetchingException("No results available");
        }
    }

    /**
     * Finds the first label whose field id matches. Because labels come sorted by defaultLabel in
     * descending order, that order decides which label wins among duplicates. If the label has
     * choices, it first tries to read them as a JSON array of options with key and value,
     * recording key to value in keyValueFields. If that parse fails, it tries a JSON object and,
     * on success, keeps the raw choices string in labelObjects. It returns the label, or null when
     * none matches.
     */
    private static Label processLabel(String fieldId, List<Label> labels, Map<String, Map<String, Object>> keyValueFields, Map<String, String> labelObjects) {
        Optional<Label> fieldLabel = labels.stream()
                .filter(lbl -> lbl.getFieldId().equals(fieldId))
                .findFirst();
        if (fieldLabel.isPresent()) {
            Label label = fieldLabel.get();
            if (label.getChoices() != null) {
                ObjectMapper mapper = new ObjectMapper();
                List<LinkedHashMap<String, Object>> options = new ArrayList<>();
                try {
                    options = mapper.readValue(label.getChoices(), options.getClass());
                    Map<String, Object> map = new HashMap<>();
                    for(LinkedHashMap<String, Object> option : options) {
                        // A list-valued option value is reduced to the value of its entry named
                        // value, or to an empty string when no entry matches.
                        if(option.get("value") instanceof List) {
                            map.put((String) option.get("key"), getValueFromListOfOptions((List<Map>) option.get("value")));
                        } else {
                            map.put((String) option.get("key"), option.get("value"));
                        }
                    }
                    keyValueFields.put(label.getFieldId(), map);
                } catch (IOException ex) {
                    // Reached when the choices are not an array. The parsed object is discarded;
                    // the parse only confirms that the text is a JSON object.
                    try {
                        mapper.readValue(label.getChoices(), HashMap.class);
                        labelObjects.put(label.getFieldId(), label.getChoices());
                    } catch ( IOException ex1) {
                        // If neither shape parses, the label is still returned, and its results
                        // pass through unchanged in resolveResult.
                        logger.error("Failed to process result label for field {}", fieldId, ex1);
                    }
                }
            }
            return label;
        }
        return null;
    }

    /**
     * Turns a field's stored result list into display strings using the caches filled by
     * processLabel. It takes the first branch whose cache has an entry for the field id.
     */
    private static List<String> resolveResult(Label label, Map<String, Object> fieldMap, Map<String, Map<String, Object>> keyValueFields, Map<String, String> labelObjects) {
        Object value;
        List<String> result;
        List<String> values = new ArrayList<>();
        if (keyValueFields.containsKey(label.getFieldId())) {
            result = (List<String>) fieldMap.get("result");
            // Each stored key maps to its option value, or stays as it is when unknown, and the
            // list is then joined. For example, result [a, b] with options {a: Apple} gives the
            // single string Apple, b.
            value = result.stream()
                    .map(r -> keyValueFields.get(label.getFieldId()).getOrDefault(r, r))
                    .collect(Collectors.toList());
            value = ((List) value).stream()
                    .collect(Collectors.joining(", "));
            if (value == null && StringUtils.isNotEmpty(result.get(0))) {
                values.add((String) fieldMap.get("result"));
            } else {
                values.add((String) value);
            }
        } else if (labelObjects.containsKey(label.getFieldId())) {
            // Object-style choices produce one JSON string that wraps the first stored result as
            // value and the raw choices as labels. For example, a result of 3 gives
            // {"value":3,"labels":<choices>}.
            values.add("{\"value\":" + ((List<?>)fieldMap.get("result")).get(0) + ",\"labels\":" +  labelObjects.get(label.getFieldId()) + "}");
        } else {
            // With no choice data, the stored result list is returned unchanged.
            values = (List<String>) fieldMap.get("result");
        }
        return values;
    }

    /**
     * Builds a range query on submissionDate with both bounds when both are non-blank, with one
     * open-ended bound when only one is given, and a match-all query when neither is given.
     */
    private static QueryBuilder createQueryBuildByFilters(String startDate, String endDate) {
        startDate = Optional.ofNullable(startDate).orElse("");
        endDate = Optional.ofNullable(endDate).orElse("");

        QueryBuilder builder;
        // Blankness is tested on the trimmed string, but the untrimmed value is what goes into the
        // query.
        if (!startDate.trim().isEmpty() && !endDate.trim().isEmpty()) {
            builder = QueryBuilders.rangeQuery("submissionDate")
                    .from(startDate).to(endDate);
        } else if (!startDate.trim().isEmpty()) {
            builder = QueryBuilders.rangeQuery("submissionDate")
                    .from(startDate);
        } else if (!endDate.trim().isEmpty()) {
            builder = QueryBuilders.rangeQuery("submissionDate")
                    .to(endDate);
        } else {
            builder = QueryBuilders.matchAllQuery();
        }
        return builder;
    }

    /**
     * Reads up to Constants.LABEL_QUERY_SIZE label documents from the form's label index, sorted
     * by defaultLabel in descending order, and maps each document's source JSON to a Label. A
     * document that does not map raises an IOException out of formResults.
     */
    private static List<Label> loadFieldLabels(FormESStorageService fss, TransportClient esConnection, String formId) throws IOException {
        SearchResponse response = esConnection.prepareSearch(fss.getLabelIndexName(formId))
                .setQuery(QueryBuilders.matchAllQuery())
                .addSort("defaultLabel", SortOrder.DESC)
                .setSize(Constants.LABEL_QUERY_SIZE)
                .get();

        ObjectMapper mapper = new ObjectMapper();
        List<Label> labels = new ArrayList<>();

        for(SearchHit hit: response.getHits().getHits()) {
            labels.add(mapper.readValue(hit.getSourceAsString(), Label.class));
        }
        return labels;
    }

    /**
     * Returns the value of the first entry whose name is value, or an empty string when no entry
     * has that name.
     */
    private static String getValueFromListOfOptions(List<Map> list) {
        List<Map> l = list.stream().filter(o -> o.get("name").equals("value")).collect(Collectors.toList());
        return !l.isEmpty() ? (String) l.get(0).get("value") : "";
    }

    /**
     * Returns the jcr:title of the form's results node for the locale. It falls back to
     * formFactoryForm when the node is missing or has no title.
     */
    private static String getFormName(String formId, Locale locale, FormESStorageService fss) throws FormFactoryElasticSearchStorageException, RepositoryException {
        JCRNodeWrapper resultsNode = (JCRNodeWrapper) fss.getFormResultsNode(formId, locale);
        String dumbyName = "formFactoryForm";
        if(resultsNode == null) {
            return dumbyName;
        }
        if(resultsNode.hasProperty("jcr:title")) {
            return resultsNode.getProperty("jcr:title").getString();
        }

        return dumbyName;
    }
}
