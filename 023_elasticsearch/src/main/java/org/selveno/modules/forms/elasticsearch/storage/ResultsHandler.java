/*
 * Turns one form submission into an Elasticsearch document holding request metadata, one entry per
 * answered field and masked values for password fields. getSubmissionData and getForm read the
 * request and the form. storeResults then walks the form's steps, matches each parameter name to a
 * field node, hands file fields to UploadsHandler and finally indexes the document through
 * prepareRequest. SubmissionData carries the request metadata and can be flattened to a map and
 * rebuilt from it.
 */
package org.selveno.modules.forms.elasticsearch.storage;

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
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsHandler {

    public static class SubmissionData {

        private String ip;
        private String origin;
        private boolean hasUpload;

        public SubmissionData() {
            super();
        }

        /**
         * Expects the three keys toMap writes; a missing hasUpload entry makes the Boolean
         * unboxing throw NullPointerException.
         */
        public SubmissionData(Map<String,Object> map) {
            super();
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

        public Map<String,Object> toMap() {
            Map<String, Object> m = new HashMap<>();
            m.put("ip", ip);
            m.put("origin", origin);
            m.put("hasUpload", hasUpload);
            return m;
        }
    }

    private static final String PASSWORD_NODE = "fcnt:passwordDefinition";
    public static final String STEP_NODE = "fcnt:step";

    public static final String UPLOAD_NODE = "fcnt:fileUploadDefinition";

    public static void storeResults(RestHighLevelClient esConnection,
                                    JCRNodeWrapper form,
                                    ESIndex submissionIndex,
                                    ESIndex uploadIndex,
                                    SubmissionData submissionData,
                                    String username,
                                    Map<String, List<String>> parameters)
            throws JSONException, RepositoryException, IOException {

        // Random id used both as the Elasticsearch document id and to tie uploads to this
        // submission.
        String submissionId = UUID.randomUUID().toString();
        String formId = form.getIdentifier();

        ObjectMapper mapper = new ObjectMapper();
        JSONObject submission = new JSONObject();

        submission.put("username", username);
        submission.put("id", submissionId);
        // Current time as an ISO-8601 instant in UTC, stored as a string.
        submission.put("submissionDate", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        submission.put("name", form.getName());
        submission.put("formId", formId);
        submission.put("origin", submissionData.getOrigin());
        submission.put("ipAddress", submissionData.getIp());
        JSONArray fields = new JSONArray();

        submission.put("fields", fields);
        // Collects the names of every password definition node anywhere under the form; a
        // parameter is masked when its name is in this list.
        NodeIterator childrenOfType = JCRContentUtils.getDescendantNodes(form, PASSWORD_NODE);
        List<String> passwordInputName = new ArrayList<>(4);
        while (childrenOfType.hasNext()) {
            JCRNodeWrapper next = (JCRNodeWrapper) childrenOfType.next();
            passwordInputName.add(next.getName());
        }

        List<JCRNodeWrapper> stepsList = JCRContentUtils.getChildrenOfType(form, STEP_NODE);
        // Only step children of the form are searched, and each parameter is matched against a
        // child node of that name, so a parameter with no such field in any step is dropped. Every
        // stored field gets stepNumber 0.
        for (JCRNodeWrapper stepNode : stepsList) {
            for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                String inputName = entry.getKey();
                if (!stepNode.hasNode(inputName)) {
                    continue;
                }
                JCRNodeWrapper field = stepNode.getNode(inputName);

                String fieldName = field.getName();

                JSONObject f = new JSONObject();

                f.put("stepNumber", 0);
                f.put("fieldId", field.getIdentifier());
                f.put("label", fieldName);
                if (!field.isNodeType(UPLOAD_NODE)) {
                    List<String> values = entry.getValue();
                    // A field sent as a single empty string counts as unanswered and is left out
                    // entirely; for example [""] is skipped, while ["", "x"] is stored with both
                    // values.
                    boolean emptyResult = values.size() == 1 && StringUtils.isEmpty(values.get(0));

                    if (!emptyResult) {
                        String[] array = values.toArray(new String[values.size()]);

                        if (passwordInputName.contains(inputName)) {
                            // The mask replaces the value in the field entry, in the top-level
                            // property and in the caller's parameters map, so later readers of
                            // that map see only the mask.
                            String[] encrypted = {"**********"};
                            f.put("result", encrypted);
                            parameters.put(entry.getKey(), Arrays.asList(encrypted[0]));
                            // Never store the clear password in the submission
                            array = encrypted;
                        } else {
                            f.put("result", array);
                        }

                        // optional is set only when the field has no validations node or no
                        // required rule under it; required fields carry no optional key.
                        if (!field.hasNode("validations") || field.hasNode("validations") && !field.getNode("validations").hasNode("required")) {
                            f.put("optional", true);
                        }

                        fields.put(f);

                        // Each answered field also appears as a top-level property named after its
                        // node, next to its entry in fields.
                        submission.put(fieldName, array);
                    }
                } else {
                    // Upload fields go to UploadsHandler with the submission id. Their entry
                    // merges the field data with the returned upload info plus rendererName
                    // fileUpload, and the top-level property holds only the upload name.
                    if (parameters.containsKey(fieldName)) {
                        UploadsHandler.UploadFieldInfo  uploadInfo = UploadsHandler.handleUpload(esConnection, uploadIndex, formId, submissionId, field,
                                parameters.get(fieldName));

                        JSONObject obj = new JSONObject(mapper.writeValueAsString(uploadInfo));
                        obj.put("rendererName","fileUpload");
                        fields.put(Utilities.mergeJSONObjects(f, obj));
                        submission.put(fieldName, uploadInfo.getName());
                    }
                }
            }
        }

        // Indexed once, after all fields are processed; the index name comes from the form
        // identifier.
        esConnection.index(prepareRequest(submissionIndex, submissionId, form.getIdentifier(), submission), RequestOptions.DEFAULT);

    }

    /**
     * Throws NullPointerException when parameters has no formId entry; only its first value is
     * used.
     */
    public static JCRNodeWrapper getForm(JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters) throws RepositoryException {
        return jcrSessionWrapper.getNodeByIdentifier(parameters.get("formId").get(0));
    }

    public static SubmissionData getSubmissionData(HttpServletRequest req, JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters) throws RepositoryException {
        JCRNodeWrapper formStructure = jcrSessionWrapper.getNodeByIdentifier(parameters.get("formId").get(0));

        // hasUpload tells whether the form has any upload field at all, not whether a file was
        // sent.
        boolean hasFileUploadField = JCRContentUtils.getDescendantNodes(formStructure, UPLOAD_NODE).hasNext();
        // Get information from http request
        String origin;
        // Origin is the Referer header when present and non-empty, otherwise the request URI.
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

    /**
     * Refresh policy NONE means the submission may not be searchable right after the call.
     */
    public static IndexRequest prepareRequest(ESIndex index, String submissionId, String formUUID, JSONObject submission) {
        String esIndex = index.getName(formUUID);
        return new IndexRequest(esIndex)
                .id(submissionId)
                .source(submission.toString(), XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
    }
}
