/*
 * Streams a form's submissions from Elasticsearch as semicolon-separated text, and loads the field
 * labels that define its columns. generateCSV sorts the labels so default labels come first, then
 * writes a header line, then scrolls through the submission index. For each hit it adds the
 * default labels' top-level values to the hit's field list, picks one cell value per label through
 * ValueFactory or EmptyValueFactory, and writes the row. The per-label lists in
 * fieldLabelIdToResults are shared across hits and emptied after every row, so each holds at most
 * one value at a time.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.selveno.modules.forms.elasticsearch.Constants;
import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters.EmptyValueFactory;
import org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters.ValueFactory;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.selveno.services.SpringContextSingleton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsvGeneration {
    private CsvGeneration() {}

    /**
     * Every value getter ends its cells with this separator; a matrix value yields one cell per
     * row, so one label can span several columns.
     */
    public static final String COLUMN_SEPARATOR = ";";
    public static final String VALUE_SEPARATOR = ",";
    private static final int PAGE_SIZE = 50;
    private static final String SCROLL_KEEP_ALIVE = "1m";

    /**
     * Writes the whole export to out: the header first, then one line per submission, newest
     * submissionDate first. The labels list is reordered in place. fss is looked up by bean name,
     * so a Spring context must be running.
     */
    public static void generateCSV(OutputStream out, List<Label> labels, RestHighLevelClient tc, String formId) throws JSONException, IOException {
        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        String indexName = fss.getSubmissionIndexName(formId);
        StringBuilder sb =  new StringBuilder();
        Map<String, List<Object>> fieldLabelIdToResults = new LinkedHashMap<>();
        Map<String, Label> fieldIdToLabel = new LinkedHashMap<>();

        // Must run before addDefaultFields, which stops at the first label that is not a default
        // one.
        sortLabelsDefaultFirst(labels);
        // Gives every label an entry in both maps; the row loop below relies on each label having
        // a list here.
        addColumnsToStringBuilder(labels, sb, fieldLabelIdToResults, fieldIdToLabel);
        IOUtils.write(sb.toString(), out);
        
        // A scroll reads every submission, PAGE_SIZE at a time, also past the 10000 hits that
        // from/size paging can reach. With 0 documents the first page is empty and only the header
        // is written.
        SearchResponse response = getResultsBatch(tc, PAGE_SIZE, indexName);
        while (response.getHits().getHits().length > 0) {
            for (SearchHit hit : response.getHits()) {
                sb = new StringBuilder();
                Map<String, Object> source = hit.getSourceAsMap();
                // addDefaultFields prepends to this list, so default values are then found by
                // fieldId like form fields.
                List<Map<String, Object>> fieldsList = (ArrayList<Map<String, Object>>)source.get("fields");
                addDefaultFields(fieldsList, labels, source);
                Map<String, Map<String, Object>> resultsMap = resultFieldsToMap(fieldsList);
                for (Label l : labels) {
                    String labelFieldId = l.getFieldId();
                    Map<String, Object> fieldMap = resultsMap.get(labelFieldId);
                    // A label with no field in this submission gets an empty value; for a matrix
                    // label that means one empty cell per row, so the row keeps the header's
                    // column count.
                    if(fieldMap != null) {
                        fieldLabelIdToResults.get(labelFieldId).add(getValue(fieldMap, fieldIdToLabel));
                    } else {
                        fieldLabelIdToResults.get(labelFieldId).add(getEmptyValue(l));
                    }
                }

                writeRowAndClearValueList(labels, sb, fieldLabelIdToResults);
                IOUtils.write(sb.toString(), out);
            }
            // Fetches the next page and renews the one-minute keep-alive; the loop ends on the
            // first page that comes back with no hits.
            response = tc.scroll(new SearchScrollRequest(response.getScrollId()).scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
        }
        // Frees the scroll context now instead of leaving it until the keep-alive runs out.
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(response.getScrollId());
        tc.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
    }

    /**
     * Returns one label per field id: the one in language if present, else the one in
     * buildingLanguage. Labels in neither language are dropped, and so are excludedFieldIds. At
     * most Constants.LABEL_QUERY_SIZE label documents are read.
     */
    public static List<Label> loadFieldLabels(FormESStorageService fss, RestHighLevelClient esConnection,
            List<String> excludedFieldIds, String formId, String language, String buildingLanguage) throws IOException {
        
        SearchRequest searchRequest = new SearchRequest(new String[] { fss.getLabelIndexName(formId) });
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchRequest.source(searchSourceBuilder);
        searchSourceBuilder.query(QueryBuilders.matchAllQuery()).size(Constants.LABEL_QUERY_SIZE);
        SearchResponse response = esConnection.search(searchRequest, RequestOptions.DEFAULT);

        ObjectMapper mapper = new ObjectMapper();
        List<Label> labels = new ArrayList<>();
        for(SearchHit hit: response.getHits().getHits()) {
            labels.add(mapper.readValue(hit.getSourceAsString(), Label.class));
        }
        
        Map<String, Label> i18nLabels = new LinkedHashMap<>();
        for (Label l: labels) {
            // Example: hits fr:name then en:name, with language en and buildingLanguage fr. fr is
            // stored first and en overwrites it, so the language label wins in any hit order.
            if (l.getLanguage().equals(language)) {
                i18nLabels.put(l.getFieldId(), l);
            }
            if (l.getLanguage().equals(buildingLanguage) && !i18nLabels.containsKey(l.getFieldId())) {
                i18nLabels.put(l.getFieldId(), l);
            }
        }
        return i18nLabels.values().stream().filter(l -> !excludedFieldIds.contains(l.getFieldId())).collect(Collectors.toList());
    }

    /**
     * Makes one header cell per plain label, or one per row of a matrix label, named "Label (row
     * value)". Separators go only between cells, so the line has no trailing ';'.
     */
    private static void addColumnsToStringBuilder(List<Label> labels, StringBuilder sb, Map<String, List<Object>> fieldLabelIdToResults, Map<String, Label> fieldIdToLabel) throws JSONException {
        for (int i = 0; i < labels.size(); i++) {
            Label l = labels.get(i);
            fieldIdToLabel.put(l.getFieldId(), l);
            fieldLabelIdToResults.put(l.getFieldId(), new ArrayList<>());
            // handle labels of matrix fields
            String choices = l.getChoices();
            // Uses the same substring test as EmptyValueFactory, so the header and the empty cells
            // agree on which labels are matrices.
            if (choices != null && choices.contains("\"rows\":")) {
                JSONObject rowsAndColumns = new JSONObject(choices);
                JSONArray rows = rowsAndColumns.getJSONArray("rows");
                for (int j = 0; j < rows.length(); j++) {
                    sb.append(Utilities.escapeCSV(l.getLabel() + " (" + rows.getJSONObject(j).getString("value") + ")"));
                    if (j != rows.length() - 1) {
                        sb.append(COLUMN_SEPARATOR);
                    }
                }
            } else {
                sb.append(Utilities.escapeCSV(l.getLabel()));
            }
            
            if (i != labels.size() - 1) {
                sb.append(COLUMN_SEPARATOR);
            }
        }
        sb.append('\n');
    }

    /**
     * Each value already ends with ';'. For labels A and B holding "x;" and "y;", the builder
     * becomes "x;y;", the last ';' is cut, and the line is "x;y". An empty list adds a bare ';' as
     * an empty cell; a null value adds nothing.
     */
    private static void writeRowAndClearValueList(List<Label> labels, StringBuilder sb, Map<String, List<Object>> fieldLabelIdToResults) {
        for (Label l : labels) {
            List<Object> valueList = fieldLabelIdToResults.get(l.getFieldId());
            if(valueList.isEmpty()) {
                sb.append(COLUMN_SEPARATOR);
            } else {
                Object value = valueList.get(0);
                valueList.clear();
                if(value != null) {
                    sb.append(value);
                }
            }
        }
        int lastCharIndex = sb.length() - 1;
        if(sb.charAt(lastCharIndex) == ';') {
            sb.replace(lastCharIndex, sb.length(), "");
        }
        sb.append('\n');
    }

    /**
     * Looks up the label by the field's own fieldId, then passes the label, the field map and its
     * result list to ValueFactory; the returned object becomes this label's cell.
     */
    private static Object getValue(Map<String, Object> field, Map<String, Label> fieldIdToLabel) throws JSONException {
        List resultList = (List) field.get("result");

        final String fieldId = (String) field.get("fieldId");
        Label l = fieldIdToLabel.get(fieldId);
        return (new ValueFactory()).getValue(l, field, resultList);
    }

    /**
     * The field map and the result list are null here, so EmptyValueFactory decides from the label
     * alone.
     */
    private static Object getEmptyValue(Label l) throws JSONException {
        return (new EmptyValueFactory()).getValue(l, null, null);
    }

    /**
     * Adds a field {fieldId, result: [source value]} for each default label, reading the value
     * from the hit's top level. The loop stops at the first non-default label, so it depends on
     * the sorted order. The order among the prepended fields does not matter, since
     * resultFieldsToMap keys them by fieldId.
     */
    private static void addDefaultFields(List<Map<String, Object>> fields, List<Label> labels, Map<String, Object> source){
        for (Label l : labels) {
            if(l.isDefaultLabel()) {
                Map<String, Object> defaultLabelField = new HashMap<>();
                defaultLabelField.put("fieldId", l.getFieldId());
                defaultLabelField.put("result", Arrays.asList(source.get(l.getFieldId())));
                fields.add(0, defaultLabelField);
            } else {
                break;
            }
        }
    }

    /**
     * Puts default labels first and keeps the relative order within each group, because List.sort
     * is stable.
     */
    private static void sortLabelsDefaultFirst(List<Label> labels) {
        labels.sort((o1, o2) -> {
            if(o1.isDefaultLabel() && o1.isDefaultLabel() != o2.isDefaultLabel()) {
                return -1;
            } else if(!o1.isDefaultLabel() && o1.isDefaultLabel() != o2.isDefaultLabel()) {
                return 1;
            } else {
                return 0;
            }
        });
    }

    /**
     * When two fields share an id, the later one in the list wins.
     */
    private static Map<String, Map<String, Object>> resultFieldsToMap(List<Map<String, Object>> fields) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (Map<String, Object> field : fields) {
            map.put((String)field.get("fieldId"), field);
        }
        return map;
    }

    /**
     * Opens a scroll over the submissions, newest first; its first page holds pageSize hits.
     */
    private static SearchResponse getResultsBatch(RestHighLevelClient tc, int pageSize, String indexName) throws IOException {
        SearchRequest searchRequest = new SearchRequest(new String[] { indexName });
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchRequest.source(searchSourceBuilder).scroll(SCROLL_KEEP_ALIVE);
        searchSourceBuilder
                .query(QueryBuilders.matchAllQuery())
                .size(pageSize)
                .sort("submissionDate", SortOrder.DESC);
        return tc.search(searchRequest, RequestOptions.DEFAULT);
    }
}
