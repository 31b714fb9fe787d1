/*
 * Writes a form's submissions to a stream as semicolon-separated CSV, one header line and then one
 * row per submission. generateCSV sorts the labels so default labels come first, writes the header
 * from them, and sets up one value list per field id. It then scrolls through the submission index
 * newest first. For each hit it injects the default fields, maps the hit's fields by fieldId,
 * turns each label's field into a cell value (or an empty value when the hit lacks that field),
 * and writes the row. loadFieldLabels builds the label list, picking one label per field by
 * language.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate;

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
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.selveno.modules.formfactory.elasticsearch.Constants;
import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters.EmptyValueFactory;
import org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters.ValueFactory;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;
import org.selveno.services.SpringContextSingleton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsvGeneration {

    /**
     * Separates the CSV columns, and it is also the character that writeRowAndClearValueList trims
     * from the end of a row.
     */
    public static final String COLUMN_SEPARATOR = ";";
    public static final String VALUE_SEPARATOR = ",";

    /**
     * Number of hits per scroll page; the keep-alive below must cover the time needed to write one
     * page.
     */
    private static final int PAGE_SIZE = 50;
    private static final String SCROLL_KEEP_ALIVE = "1m";

    private CsvGeneration(){}

    public static void generateCSV (OutputStream out, List<Label> labels, TransportClient tc, String formId)
            throws JSONException, IOException {
        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        String indexName = fss.getSubmissionIndexName(formId);
        StringBuilder sb = new StringBuilder();
        // Ordered by label, each list holds at most one value for the current row and is emptied
        // once that row is written.
        Map<String, List<Object>> fieldLabelIdToResults = new LinkedHashMap<>();
        Map<String, Label> fieldIdToLabel = new LinkedHashMap<>();
        // This must run before the header and before addDefaultFields, which stops at the first
        // non-default label.
        sortLabelsDefaultFirst(labels);

        addColumnsToStringBuilder(labels, sb, fieldLabelIdToResults, fieldIdToLabel);
        IOUtils.write(sb.toString(), out);

        // A scroll reads every submission, PAGE_SIZE at a time, also past the 10000 hits that
        // from/size paging can reach. An empty index gives an empty first page, so only the header
        // is written.
        SearchResponse response = getResultsBatch(tc, PAGE_SIZE, indexName);
        // The loop ends on the first empty page, and the rows come out in the sort order set by
        // getResultsBatch.
        while (response.getHits().getHits().length > 0) {
            for (SearchHit hit : response.getHits()) {
                sb = new StringBuilder();
                Map<String, Object> source = hit.getSource();

                // addDefaultFields mutates this list of the hit's own fields.
                List<Map<String, Object>> fieldsList = (ArrayList<Map<String, Object>>) source.get("fields");
                addDefaultFields(fieldsList, labels, source);
                Map<String, Map<String, Object>> resultsMap = resultFieldsToMap(fieldsList);

                // Each label receives exactly one value per hit, either from the matching field or
                // from EmptyValueFactory, so every list holds one entry when the row is written.
                for (Label l : labels) {
                    String labelFieldId = l.getFieldId();
                    Map<String, Object> fieldMap = resultsMap.get(labelFieldId);
                    if (fieldMap != null) {
                        fieldLabelIdToResults.get(labelFieldId).add(getValue(fieldMap, fieldIdToLabel));
                    } else {
                        fieldLabelIdToResults.get(labelFieldId).add(getEmptyValue(l));
                    }
                }

                writeRowAndClearValueList(labels, sb, fieldLabelIdToResults);
                IOUtils.write(sb.toString(), out);
            }
            // Each request for the next page renews the scroll context for another minute.
            response = tc.prepareSearchScroll(response.getScrollId()).setScroll(SCROLL_KEEP_ALIVE).get();
        }
        // Frees the scroll context on the server instead of waiting for it to time out, using the
        // id from the last, empty page.
        tc.prepareClearScroll().addScrollId(response.getScrollId()).get();
    }

    /**
     * Reads up to LABEL_QUERY_SIZE label documents and keeps one label per fieldId. A label in the
     * requested language always wins, whichever hit comes first, and the building language serves
     * only as a fallback. Labels whose field id is excluded are then dropped, and the map keeps
     * the order in which each fieldId was first seen.
     */
    public static List<Label> loadFieldLabels(FormESStorageService fss, TransportClient esConnection, List<String> excludedFieldIds
            ,String formId, String language, String buildingLanguage)
            throws IOException {
        SearchResponse response = esConnection.prepareSearch(fss.getLabelIndexName(formId))
                .setQuery(QueryBuilders.matchAllQuery())
                .setSize(Constants.LABEL_QUERY_SIZE)
                .get();

        ObjectMapper mapper = new ObjectMapper();

        List<Label> labels = new ArrayList<>();

        for (SearchHit hit : response.getHits().getHits()) {
            labels.add(mapper.readValue(hit.getSourceAsString(), Label.class));
        }

        Map<String, Label> i18nLabels = new LinkedHashMap<>();
        for (Label l : labels) {
            // This put is unconditional, so it overwrites any building-language label stored
            // earlier for the same field.
            if (l.getLanguage().equals(language)) {
                i18nLabels.put(l.getFieldId(), l);
            }
            if (l.getLanguage().equals(buildingLanguage)){
                // When language and buildingLanguage are equal, the label is already stored and
                // this branch changes nothing.
                if(!i18nLabels.containsKey(l.getFieldId())){
                    i18nLabels.put(l.getFieldId(), l);
                }
            }
        }

        return i18nLabels.values().stream()
                .filter(l -> !excludedFieldIds.contains(l.getFieldId()))
                .collect(Collectors.toList());
    }
    /**
     * Writes the header line and registers each label in both maps. A label whose choices JSON
     * contains "rows" becomes one column per row; for example, label "Rating" with rows "Speed"
     * and "Price" gives "Rating (Speed);Rating (Price)".
     */
    private static void addColumnsToStringBuilder(List<Label> labels, StringBuilder sb, Map<String, List<Object>> fieldLabelIdToResults, Map<String, Label> fieldIdToLabel) throws JSONException {
        for (int i = 0; i < labels.size(); i++) {
            Label l = labels.get(i);
            fieldIdToLabel.put(l.getFieldId(), l);
            fieldLabelIdToResults.put(l.getFieldId(), new ArrayList<>());

            String choices = l.getChoices();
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
            // A separator goes between labels but not after the last one, so the header ends with
            // a newline only.
            if (i != labels.size() - 1) {
                sb.append(COLUMN_SEPARATOR);
            }
        }
        sb.append('\n');
    }
    /**
     * Appends the current row and empties each value list for the next hit. A column separator is
     * written here only for an empty list; a non-empty value is appended as it stands, and a null
     * value adds nothing.
     */
    private static void writeRowAndClearValueList(List<Label> labels, StringBuilder sb, Map<String, List<Object>> fieldLabelIdToResults) {
        for (Label l : labels) {
            List<Object> valueList = fieldLabelIdToResults.get(l.getFieldId());
            if (valueList.isEmpty()) {
                sb.append(COLUMN_SEPARATOR);
            } else {
                Object value = valueList.get(0);
                valueList.clear();
                if (value != null) {
                    sb.append(value);
                }
            }
        }
        // A trailing column separator is removed before the newline, so the row does not end in an
        // extra empty column.
        int lastCharIndex = sb.length() - 1;
        if (sb.charAt(lastCharIndex) == COLUMN_SEPARATOR.charAt(0)) {
            sb.replace(lastCharIndex, sb.length(), "");
        }
        sb.append('\n');
    }
    /**
     * The label is found by the field's own fieldId, and the field's "result" list is handed to
     * ValueFactory together with that label.
     */
    private static Object getValue(Map<String, Object> field, Map<String, Label> fieldIdToLabel) throws JSONException {
        List resultList = (List) field.get("result");
        String fieldId = (String) field.get("fieldId");
        Label l = fieldIdToLabel.get(fieldId);
        return new ValueFactory().getValue(l, field, resultList);
    }
    private static Object getEmptyValue(Label l) throws JSONException {
        return new EmptyValueFactory().getValue(l, null, null);
    }
    /**
     * Default labels take their values from the top-level source property of the same name. Each
     * value is wrapped in a one-element "result" list so that it looks like a regular form field.
     */
    private static void addDefaultFields(List<Map<String, Object>> fields, List<Label> labels,
                                         Map<String, Object> source) {
        for (Label l : labels) {
            // Only a leading run of default labels is handled, which relies on
            // sortLabelsDefaultFirst having run.
            if (!l.isDefaultLabel()) {
                break;
            }
            Map<String, Object> defaultLabelField = new HashMap<>();
            defaultLabelField.put("fieldId", l.getFieldId());
            defaultLabelField.put("result", Arrays.asList(source.get(l.getFieldId())));
            // Inserting at the front means that, in resultFieldsToMap, a real field with the same
            // fieldId later in the list replaces this injected one.
            fields.add(0,defaultLabelField);
        }
    }
    /**
     * Puts default labels before the others. List.sort is stable and the comparator returns 0 for
     * labels of the same kind, so the order inside each group is kept.
     */
    private static void sortLabelsDefaultFirst(List<Label> labels) {
        labels.sort((o1, o2) -> {
            if (o1.isDefaultLabel() && o1.isDefaultLabel() != o2.isDefaultLabel()) {
                return -1;
            } else if (!o1.isDefaultLabel() && o1.isDefaultLabel() != o2.isDefaultLabel()) {
                return 1;
            } else {
                return 0;
            }
        });
    }
    /**
     * When fieldIds repeat, the last entry in list order is the one kept.
     */
    private static Map<String, Map<String, Object>> resultFieldsToMap(List<Map<String, Object>> fields) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (Map<String, Object> field : fields) {
            map.put((String) field.get("fieldId"), field);
        }
        return map;
    }
    /**
     * Opens a scroll over the submissions, newest first; its first page holds pageSize hits.
     */
    private static SearchResponse getResultsBatch(TransportClient tc, int pageSize, String indexName) {
        return tc.prepareSearch(indexName)
                .setTypes("submission")
                .setScroll(SCROLL_KEEP_ALIVE)
                .setQuery(QueryBuilders.matchAllQuery())
                .setSize(pageSize)
                .addSort("submissionDate", SortOrder.DESC)
                .get();
    }

}
