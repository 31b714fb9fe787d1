/*
 * Serves the formResults query. It reads one page of submissions from the form's Elasticsearch
 * submission index, newest first and optionally limited to a submissionDate range, and turns each
 * hit into a FormResult made of FormFields. Field labels are loaded once from the form's label
 * index. processLabel then parses each label's choices, once per field id, into either a
 * key-to-display-value map or raw JSON object text. resolveResult uses these two per-request maps
 * to render every stored answer. The form name comes from the JCR results node, with a fixed
 * fallback.
 */
package org.selveno.modules.forms.elasticsearch.api.query.formresults;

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
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.selveno.modules.forms.elasticsearch.Constants;
import org.selveno.modules.forms.elasticsearch.api.models.FormField;
import org.selveno.modules.forms.elasticsearch.api.models.FormResult;
import org.selveno.modules.forms.elasticsearch.api.models.FormResults;
import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.forms.elasticsearch.api.query.GqlFormWrongInputException;
import org.selveno.modules.forms.elasticsearch.api.query.QueryUtils;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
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
            @GraphQLNonNull
            @GraphQLName("formId")
            @GraphQLDescription("Form id for from results count")
                    String formId,
            @GraphQLName("page")
            @GraphQLDescription("From number of page")
                    Integer page,
            @GraphQLName("size")
            @GraphQLDescription("page size")
                    Integer size,
            @GraphQLName("startDate")
            @GraphQLDescription("Start date filter")
                    String startDate,
            @GraphQLName("endDate")
            @GraphQLDescription("End date filter")
                    String endDate,
            @GraphQLName("language")
            @GraphQLDescription("Current UI language")
                    String language
    ) throws IOException {

        // Defaults are 100 results per page and the first page. Pages are 1-based, and a size of 0
        // passes validation.
        size = size != null ? size : 100;
        page = page != null ? page : 1;
        if (page <= 0) {
            throw new GqlFormWrongInputException("page number can not be 0 or negative");
        }
        if (size < 0) {
            throw new GqlFormWrongInputException("size can not be negative");
        }

        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            RestHighLevelClient esConnection = fss.getElasticsearchConnectionByForm(formId);
            String indexName = fss.getSubmissionIndexName(formId);

            // A missing index, or an existence check that failed and was reported as false, gives
            // an error instead of an empty page.
            if (!QueryUtils.doesIndexExist(esConnection, indexName)) {
                throw new DataFetchingException("No indices available");
            }
            List<Label> labels = loadFieldLabels(fss, esConnection, formId);
            // Number of hits skipped before this page. For example, page 3 with size 20 skips 40
            // hits, and page 1 starts at 0.
            int offset = (int) (page > 1 ? (size * (page - 1)) : 0);
            // Per-request caches. processedLabels maps field id to its Label, or to null when
            // there is none. keyValueFields maps field id to a choice key-to-value map.
            // labelObjects maps field id to choices text that parsed only as a JSON object.
            Map<String, Label> processedLabels = new HashMap<>();
            Map<String, Map<String, Object>> keyValueFields = new HashMap<>();
            Map<String, String> labelObjects = new HashMap<>();
            SearchRequest searchRequest = new SearchRequest(indexName);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            // Sorting by submissionDate descending puts the newest submissions on page 1.
            searchSourceBuilder.query(createQueryBuildByFilters(startDate, endDate))
                    .from(offset).size(size).sort("submissionDate", SortOrder.DESC);
            searchRequest.source(searchSourceBuilder);
            SearchResponse response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
            List<FormResult> formResultList = new ArrayList<>();
            for (SearchHit hit : response.getHits().getHits()) {
                String date = (String) hit.getSourceAsMap().get("submissionDate");
                String origin = (String) hit.getSourceAsMap().get("origin");
                String remoteAddress = (String) hit.getSourceAsMap().get("ipAddress");
                String username = (String) hit.getSourceAsMap().get("username");
                // Each hit's source is expected to hold a fields list of maps with fieldId,
                // rendererName, label and result entries, and the casts rely on those types.
                List<Map<String, Object>> fields = (List<Map<String, Object>>) hit.getSourceAsMap().get("fields");

                List<FormField> formFields = fields.stream().map(fieldMap -> {

                    String fieldId = (String) fieldMap.get("fieldId");
                    String rendererName = (String) fieldMap.get("rendererName");

                    // Labels are resolved once per field id across all hits. A field without a
                    // label is cached as null, and containsKey still stops repeated lookups.
                    if (!processedLabels.containsKey(fieldId)) {
                        processedLabels.put(fieldId, processLabel(fieldId, labels, keyValueFields, labelObjects));
                    }

                    // File upload fields skip choice resolution, and their whole field map becomes
                    // a single JSON string as the result.
                    if (rendererName != null && rendererName.equals("fileUpload")) {
                        Label label = processedLabels.get(fieldId);
                        String label1 = label != null ? label.getLabel() : null;
                        String fLabel = (String) fieldMap.get("label");
                        List<String> result = Arrays.asList(new JSONObject(fieldMap).toString());
                        return new FormField(label1, fLabel, fieldId, result);
                    }

                    Label label = processedLabels.get(fieldId);
                    String label1 = label != null ? label.getLabel() : null;
                    String fLabel = (String) fieldMap.get("label");
                    // Other fields have their stored result rendered through the choice maps that
                    // processLabel filled.
                    List<String> result = resolveResult(label, fieldMap, keyValueFields, labelObjects);
                    return new FormField(label1, fLabel, fieldId, result);

                }).collect(Collectors.toList());
                formResultList.add(new FormResult(hit.getId(), username, date, origin, remoteAddress, formFields));
            }

            // The language is parsed as a BCP 47 tag, and the JVM default locale is used when it
            // is absent.
            Locale locale = language != null ? Locale.forLanguageTag(language) : Locale.getDefault();
            FormResults formResults = new FormResults(formResultList, labels, getFormName(formId, locale, fss));
            // The total hit count, together with the requested page and size, lets FormResults
            // derive its paging info.
            formResults.setPageInfo(response.getHits().getTotalHits().value, page, size);
            return formResults;

        } catch (FormFactoryElasticSearchStorageException | RepositoryException e) {
            logger.error("Error with backend storage", e);
            throw new DataFetchingException("No results available");
        }
    }

    /**
     * Finds the first label with a matching fieldId and, if it has choices, parses them. A JSON
     * array of key/value options becomes a key-to-value map in keyValueFields, and an option whose
     * value is a list is reduced with getValueFromListOfOptions. If the array parse fails but the
     * text parses as a JSON object, the raw text goes into labelObjects. Returns the label, or
     * null when none matches.
     */
    private static Label processLabel(String fieldId, List<Label> labels, Map<String, Map<String, Object>> keyValueFields, Map<String, String> labelObjects) {
        Optional<Label> fieldLabel = labels.stream().filter(lbl -> lbl.getFieldId().equals(fieldId)).findFirst();
        if (fieldLabel.isPresent()) {
            Label label = fieldLabel.get();
            if (label.getChoices() != null) {
                ObjectMapper mapper = new ObjectMapper();
                List<LinkedHashMap<String, Object>> options = new ArrayList<>();
                try {
                    // options.getClass() is ArrayList, so Jackson reads untyped elements and each
                    // JSON object arrives as a LinkedHashMap.
                    options = mapper.readValue(label.getChoices(), options.getClass());
                    Map<String, Object> map = new HashMap<>();
                    for (LinkedHashMap<String, Object> option : options) {
                        if(option.get("value") instanceof List){
                            map.put((String) option.get("key"), getValueFromListOfOptions((List) option.get("value")));
                        } else {
                            map.put((String) option.get("key"), option.get("value"));
                        }
                    }
                    keyValueFields.put(label.getFieldId(), map);
                } catch (IOException ex) {
                    try {
                        // This parse only checks that the choices form a JSON object; the parsed
                        // map is discarded and the original string is stored.
                        mapper.readValue(label.getChoices(), HashMap.class);
                        labelObjects.put(label.getFieldId(), label.getChoices());
                    } catch (IOException ex1) {
                        logger.error("Failed to process result label for field {}", fieldId, ex1);
                    }
                }
            }
            return label;
        } else {
            return null;
        }
    }

    /**
     * Renders one field's stored result list. With key-value choices, each stored key maps to its
     * display value and the matches are joined. For example, result [a, c] with choices a=Red,
     * b=Blue, c=Green gives the single entry "Red, Green". With object choices, the first value
     * and the choices are wrapped into one JSON string. Without a label or choices, the raw result
     * is returned.
     */
    private static List<String> resolveResult(Label label, Map<String, Object> fieldMap, Map<String, Map<String, Object>> keyValueFields, Map<String, String> labelObjects) {
        // Fields without a stored label keep their raw result
        if (label == null) {
            return (List<String>) fieldMap.get("result");
        }
        List<String> values = new ArrayList<>();
        if (keyValueFields.containsKey(label.getFieldId())) {
            List<String> result = (List<String>) fieldMap.get("result");
            Object value = result.stream().map(r -> keyValueFields.get(label.getFieldId()).get(r)).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            value = ((List<String>) value).isEmpty() ? null : ((List<String>) value).stream().collect(Collectors.joining(", "));
            // If no key matched and the first raw value is non-empty, the raw values are kept. If
            // the first raw value is empty, a single null entry is added. This assumes at least
            // one stored value.
            if (value == null && StringUtils.isNotEmpty(result.get(0))) {
                values.addAll(result);
            } else {
                values.add((String) value);
            }
        } else if (labelObjects.containsKey(label.getFieldId())) {
            // The first result value is spliced in as raw text without added quotes, beside the
            // stored choices JSON.
            values.add("{\"value\":" + ((List) fieldMap.get("result")).get(0) + ",\"labels\":" + labelObjects.get(label.getFieldId()) + "}");
        } else {
            values = (List<String>) fieldMap.get("result");
        }
        return values;
    }

    /**
     * Builds a submissionDate range from whichever bounds are non-blank, using the builder's
     * default inclusive ends. Null or blank bounds are dropped, and with neither bound every
     * submission matches.
     */
    private static QueryBuilder createQueryBuildByFilters(String startDate, String endDate) {
        startDate = (String) Optional.ofNullable(startDate).orElse("");
        endDate = (String) Optional.ofNullable(endDate).orElse("");
        QueryBuilder queryBuilder;
        if (!startDate.trim().isEmpty() && !endDate.trim().isEmpty()) {
            queryBuilder = QueryBuilders.rangeQuery("submissionDate").from(startDate).to(endDate);
        } else if (!startDate.trim().isEmpty()) {
            queryBuilder = QueryBuilders.rangeQuery("submissionDate").from(startDate);
        } else if (!endDate.trim().isEmpty()) {
            queryBuilder = QueryBuilders.rangeQuery("submissionDate").to(endDate);
        } else {
            queryBuilder = QueryBuilders.matchAllQuery();
        }
        return queryBuilder;
    }

    /**
     * Fetches up to Constants.LABEL_QUERY_SIZE label documents, sorted by defaultLabel descending,
     * and maps each source JSON onto Label with Jackson. A document Jackson cannot map raises an
     * IOException that fails the whole query.
     */
    private static List<Label> loadFieldLabels(FormESStorageService fss, RestHighLevelClient esConnection, String formId) throws IOException {
        SearchRequest searchRequest = new SearchRequest(fss.getLabelIndexName(formId));
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(QueryBuilders.matchAllQuery());
        searchSourceBuilder.sort("defaultLabel", SortOrder.DESC);
        searchSourceBuilder.size(Constants.LABEL_QUERY_SIZE);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
        ObjectMapper mapper = new ObjectMapper();
        List<Label> labels = new ArrayList<>();
        for (SearchHit hit : response.getHits().getHits()) {
            labels.add(mapper.readValue(hit.getSourceAsString(), Label.class));
        }
        return labels;
    }

    /**
     * Returns the value of the first entry whose name is "value", or an empty string when no entry
     * has that name.
     */
    private static String getValueFromListOfOptions(List<Map> list) {
        List<Map> l = list.stream().filter(o -> o.get("name").equals("value")).collect(Collectors.toList());
        return !l.isEmpty() ? (String) l.get(0).get("value") : "";
    }

    /**
     * Returns the jcr:title of the form's results node for the locale, or formFactoryForm when the
     * node is missing or has no title.
     */
    private static String getFormName(String formId, Locale locale, FormESStorageService fss) throws FormFactoryElasticSearchStorageException, RepositoryException {
        JCRNodeWrapper resultsNode = (JCRNodeWrapper) fss.getFormResultsNode(formId, locale);
        String dumbyName = "formFactoryForm";
        if (resultsNode == null) {
            return dumbyName;
        }
        if (resultsNode.hasProperty("jcr:title")) {
            return resultsNode.getProperty("jcr:title").getString();
        } else {
            return dumbyName;
        }
    }
}
