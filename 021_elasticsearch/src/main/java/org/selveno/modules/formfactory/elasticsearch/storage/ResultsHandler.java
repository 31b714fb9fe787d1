/*
 * Turns one form submission into a JSON document and indexes it in Elasticsearch under a freshly
 * generated submission id. storeResults walks the form's step nodes and matches each request
 * parameter to a field node of the same name. Along the way it masks password values and hands
 * file-upload fields to UploadsHandler. Each field is recorded both in a fields array and as a
 * top-level property. getSubmissionData captures the origin, the remote address and whether the
 * form has an upload field. SubmissionData converts to and from a plain map, and prepareRequest
 * builds the final index request.
 */
package org.selveno.modules.formfactory.elasticsearch.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.id.uuid.UUID;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsHandler {

    private static final String PASSWORD_NODE = "fcnt:passwordDefinition";

    public static final String STEP_NODE = "fcnt:step";

    public static final String UPLOAD_NODE = "fcnt:fileUploadDefinition";

    /**
     * Precondition: form is the form root, and its direct fcnt:step children hold the field nodes.
     * Parameters whose names match no field of any step are ignored. A parameter name found in
     * several steps gives one field entry per matching step. The request is sent synchronously by
     * get() at the end.
     */
    public static void storeResults(TransportClient esConnection, final JCRNodeWrapper form, ESIndex submissionIndex,
            ESIndex uploadIndex, SubmissionData submissionData, String username, final Map<String, List<String>> parameters)
            throws JSONException, RepositoryException, IOException {
        String submissionId = UUID.randomUUID().toString();
        String formId = form.getIdentifier();
        ObjectMapper mapper = new ObjectMapper();

        JSONObject submission = new JSONObject();
        submission.put("username", username);
        submission.put("id", submissionId);
        // ISO_INSTANT writes the current time as UTC text ending in Z.
        submission.put("submissionDate", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        submission.put("name", form.getName());
        submission.put("formId", formId);
        submission.put("origin", submissionData.getOrigin());
        submission.put("ipAddress", submissionData.getIp());
        JSONArray fields = new JSONArray();
        submission.put("fields", fields);

        // Password fields are found anywhere below the form, not only directly under steps, and
        // are matched later by node name.
        NodeIterator childrenOfType = JCRContentUtils.getDescendantNodes(form, PASSWORD_NODE);
        List<String> passwordInputName = new ArrayList<>(4);
        while (childrenOfType.hasNext()) {
            JCRNodeWrapper next = (JCRNodeWrapper) childrenOfType.next();
            passwordInputName.add(next.getName());
        }

        final List<JCRNodeWrapper> stepsList = JCRContentUtils.getChildrenOfType(form, STEP_NODE);
        for (JCRNodeWrapper stepNode : stepsList) {
            for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                String inputName = entry.getKey();
                if (!stepNode.hasNode(inputName)) {
                    continue;
                }
                final JCRNodeWrapper field = stepNode.getNode(inputName);
                String fieldName = field.getName();
                JSONObject f = new JSONObject();
                // stepNumber is always 0 here, whichever step holds the field.
                f.put("stepNumber", 0);
                f.put("fieldId", field.getIdentifier());
                f.put("label", fieldName);

                if (!field.isNodeType(UPLOAD_NODE)) {
                    final List<String> values = entry.getValue();
                    // A value list of exactly one empty string, as sent for a blank input, is
                    // skipped. An empty list does not count as empty and is stored as an empty
                    // array.
                    boolean emptyResult = values.size() == 1 && StringUtils.isEmpty(values.get(0));
                    if (!emptyResult) {
                        String[] array = values.toArray(new String[values.size()]);
                        if (passwordInputName.contains(inputName)) {
                            // Password values are masked before being stored
                            String[] encrypted = {"**********"};
                            f.put("result", encrypted);
                            // The mask also replaces the value in the caller's parameters map, so
                            // any later reader of that map sees only the asterisks.
                            parameters.put(entry.getKey(), Arrays.asList(encrypted[0]));
                            array = encrypted;
                        } else {
                            f.put("result", array);
                        }
                        // A field counts as optional when it has no validations child, or when
                        // that child has no required node. Required fields simply omit the
                        // optional key.
                        if (!field.hasNode("validations") ||
                                (field.hasNode("validations") && !field.getNode("validations").hasNode("required"))) {
                            f.put("optional", true);
                        }
                        fields.put(f);
                        submission.put(fieldName, array);
                    }
                } else {
                    // Upload fields are looked up by node name. UploadsHandler stores the files,
                    // and the info it returns is serialized with Jackson, tagged with the
                    // fileUpload renderer and merged into the base field object. The top level
                    // keeps only the upload name.
                    if (parameters.containsKey(fieldName)) {
                        UploadsHandler.UploadFieldInfo uploadInfo = UploadsHandler.handleUpload(esConnection, uploadIndex, formId, submissionId, field, parameters.get(fieldName));
                        JSONObject obj = new JSONObject(mapper.writeValueAsString(uploadInfo));
                        obj.put("rendererName", "fileUpload");
                        fields.put(Utilities.mergeJSONObjects(f, obj));
                        submission.put(fieldName, uploadInfo.getName());
                    }
                }
            }
        }
        // Indexed into the form's submission index, chosen by the form identifier, with refresh
        // policy NONE, so the document appears in searches after the next refresh.
        prepareRequest(esConnection, submissionIndex, submissionId, form.getIdentifier(), submission).get();
    }

    /**
     * Precondition: parameters holds a formId entry with at least one value; only the first value
     * is used.
     */
    public static JCRNodeWrapper getForm(JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters) throws RepositoryException {
        return jcrSessionWrapper.getNodeByIdentifier(parameters.get("formId").get(0));
    }

    public static SubmissionData getSubmissionData(HttpServletRequest req, JCRSessionWrapper jcrSessionWrapper,
            Map<String, List<String>> parameters) throws RepositoryException {
        JCRNodeWrapper formStructure = jcrSessionWrapper.getNodeByIdentifier(parameters.get("formId").get(0));

        boolean hasFileUploadField = JCRContentUtils.getDescendantNodes(formStructure, UPLOAD_NODE).hasNext();

        String origin;
        // The referer header is preferred as the origin; when it is missing or empty, the request
        // URI is used instead.
        if (StringUtils.isNotEmpty(req.getHeader("referer"))) {
            origin = req.getHeader("referer");
        } else {
            origin = req.getRequestURI();
        }

        String ip_address = req.getRemoteAddr();
        SubmissionData sd = new SubmissionData();
        sd.setIp(ip_address);
        sd.setOrigin(origin);
        sd.setHasUpload(hasFileUploadField);
        return sd;
    }

    public static IndexRequestBuilder prepareRequest(TransportClient esConnection, ESIndex index, String submissionId,
            String formUUID, JSONObject submission) {
        String esIndex = index.getName(formUUID);
        return esConnection.prepareIndex(esIndex, index.getTypeName(), submissionId).setSource(submission.toString(),
                XContentType.JSON).setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
    }

    public static class SubmissionData {

        private String ip;
        private String origin;
        private boolean hasUpload;

        public SubmissionData() {
        }

        /**
         * Rebuilds the object from the keys written by toMap. hasUpload is unboxed from a Boolean,
         * so the map must contain that key.
         */
        public SubmissionData(Map<String, Object> map) {
            this.ip = (String) map.get("ip");
            this.origin = (String) map.get("origin");
            this.hasUpload = (Boolean) map.get("hasUpload");
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public boolean isHasUpload() {
            return hasUpload;
        }

        public void setHasUpload(boolean hasUpload) {
            this.hasUpload = hasUpload;
        }

        /**
         * Map form with the keys ip, origin and hasUpload, which the map constructor reads back.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new HashMap<>();
            m.put("ip", ip);
            m.put("origin", origin);
            m.put("hasUpload", hasUpload);
            return m;
        }
    }
}
