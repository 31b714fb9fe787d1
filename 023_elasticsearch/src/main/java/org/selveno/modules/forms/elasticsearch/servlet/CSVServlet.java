/*
 * Serves CSV exports of form submissions at /escsv. GET reads its inputs from query parameters and
 * POST from a JSON body, and both then call handleGeneration with the same arguments. formName
 * defaults to "ffCsvExport", and formId, language and buildingLanguage are required, otherwise the
 * reply is 400. handleGeneration resolves the storage service, Elasticsearch connection and
 * submission index, loads the field labels, and streams the CSV into the response. Connection,
 * JSON and stream failures become 500.
 */
package org.selveno.modules.forms.elasticsearch.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elasticsearch.client.RestHighLevelClient;
import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.api.query.QueryUtils;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CSV Servlet class to create CSV exports of form data
 */
@Component(
        service = {HttpServlet.class, Servlet.class},
        property = {"alias=/escsv", "osgi.http.whiteboard.servlet.asyncSupported=true"},
        immediate = true
)
public class CSVServlet extends HttpServlet implements Servlet {
    private static Logger logger = LoggerFactory.getLogger(CSVServlet.class);
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String FORM_NAME = "formName";
    private static final String FORM_ID = "formId";
    private static final String LANGUAGE = "language";
    private static final String BUILDING_LANGUAGE = "buildingLanguage";
    // In GET this parameter is a comma-separated string; in the POST body it is a JSON array of
    // strings.
    private static final String EXCLUDED_FIELDS = "excludeFields";

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        logger.debug("Generating csv");
        // Set defaults
        String formName = "ffCsvExport";
        String formId = null;
        String language = null;
        String buildingLanguage = null;
        List<String> excludedFieldIds = new ArrayList<>();
        // Get the parameters from the url using servlet helper functions.
        Map<String, String[]> params = req.getParameterMap();
        // If formName is available, use it.  Otherwise will be set to 'ffCsvExport'
        if (params.containsKey(FORM_NAME)) {
            // When a parameter is repeated, getParameter returns only its first value.
            formName = req.getParameter(FORM_NAME);
        }
        if (params.containsKey(FORM_ID)) {
            formId = req.getParameter(FORM_ID);
        }
        if (params.containsKey(LANGUAGE)) {
            language = req.getParameter(LANGUAGE);
        }
        if (params.containsKey(BUILDING_LANGUAGE)) {
            buildingLanguage = req.getParameter(BUILDING_LANGUAGE);
        }
        // Get excluded fields, comma separated
        if (params.containsKey(EXCLUDED_FIELDS)) {
            // For example "a,b" gives ["a", "b"], while an empty value gives [""]. The result is a
            // fixed-size list.
            excludedFieldIds = Arrays.asList(req.getParameter(EXCLUDED_FIELDS).split(","));
        }
        // Parameter handling
        if (formId == null || language == null || buildingLanguage == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing mandatory parameters: formId, language, buildingLanguage");
            return;
        }

        handleGeneration(resp, excludedFieldIds, formId, formName, language, buildingLanguage);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        logger.debug("Generating csv");
        // Set defaults
        // Buffer to hold request string.
        StringBuilder sb = new StringBuilder();
        String formName = "ffCsvExport";
        String formId = null;
        String language = null;
        String buildingLanguage = null;
        List<String> excludedFieldIds = new ArrayList<>();
        // get body contents, build Json object
        try (BufferedReader reader = req.getReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are re-added so the body keeps its layout; the JSON parser treats
                // them as whitespace.
                sb.append(line).append('\n');
            }
            // The body must be a single JSON object; a parse failure lands in the catch below.
            JSONObject params = new JSONObject(sb.toString());
            // If formName is available, use it.  Otherwise will be set to 'ffCsvExport'
            if (params.has(FORM_NAME)) {
                formName = params.getString(FORM_NAME);
            }
            if (params.has(FORM_ID)) {
                formId = params.getString(FORM_ID);
            }
            if (params.has(LANGUAGE)) {
                language = params.getString(LANGUAGE);
            }
            if (params.has(BUILDING_LANGUAGE)) {
                buildingLanguage = params.getString(BUILDING_LANGUAGE);
            }
            // Get excluded fields from the JSON array
            if (params.has(EXCLUDED_FIELDS)) {
                JSONArray excludedFields = params.getJSONArray(EXCLUDED_FIELDS);
                for (int i = 0; i < excludedFields.length(); i++) {
                    excludedFieldIds.add(excludedFields.getString(i));
                }
            }
        } catch (Exception e) {
            logger.error("Failed to read json from body: {}", e.getMessage(), e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }
        // Parameter handling
        if (formId == null || language == null || buildingLanguage == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing mandatory parameters: formId, language, buildingLanguage");
            return;
        }

        handleGeneration(resp, excludedFieldIds, formId, formName, language, buildingLanguage);
    }

    private void handleGeneration(final HttpServletResponse resp, final List<String> excludedFieldIds, final String formId, final String formName, final String language, final String buildingLanguage) throws IOException {
        // The storage service is looked up by bean name in the Spring context on every request.
        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        // Generate CSV export.
        try {
            RestHighLevelClient esConnection = fss.getElasticsearchConnectionByForm(formId);
            String indexName = fss.getSubmissionIndexName(formId);
            // If the connection is missing or the index does not exist, the reply is 500 before
            // any CSV header is set.
            if (esConnection != null && QueryUtils.doesIndexExist(esConnection, indexName)) {
                // Get labels for fields in the Index.
                List<Label> labels = CsvGeneration.loadFieldLabels(fss, esConnection, excludedFieldIds, formId, language, buildingLanguage);
                resp.setCharacterEncoding(DEFAULT_ENCODING);
                resp.setContentType("text/csv");
                // URLEncoder uses form encoding, so a formName of "my report" becomes
                // "filename=my+report.csv". Headers must be set before the stream is opened and
                // written.
                resp.setHeader("Content-disposition", "filename=" + URLEncoder.encode(formName, DEFAULT_ENCODING) + ".csv");
                // Closing the stream in try-with-resources flushes and commits the response.
                try (OutputStream out = resp.getOutputStream()) {
                    CsvGeneration.generateCSV(out, labels, esConnection, formId);
                }
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not find Elasticsearch connection or index");
                return;
            }
        } catch (FormFactoryElasticSearchStorageException | JSONException e) {
            logger.error("There was an error getting connection to ES storage: {}", e.getMessage(), e);
            // Once part of the CSV has been sent, the response is committed and sendError would
            // throw IllegalStateException, so the error is only logged then.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Problems with connecting to storage");
            }
            return;
        } catch (IOException e) {
            logger.error("Failed to write file to stream: {}", e.getMessage(), e);
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to stream file");
            }
            return;
        }
        resp.setStatus(HttpServletResponse.SC_OK);
    }
}
