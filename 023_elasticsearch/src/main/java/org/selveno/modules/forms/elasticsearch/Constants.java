/*
 * Shared keys and one size limit for the Elasticsearch form-results module: the backend type name,
 * index naming and settings keys, document type names, and the field names written into submission
 * and upload documents.
 */
package org.selveno.modules.forms.elasticsearch;

public class Constants {

    /**
     * SaveToESAction.getBackendType returns this value to identify the backend through
     * ApiBackendType.
     */
    public static final String BACKEND_TYPE = "ELASTICSEARCH";

    public static final String INDEX_PREFIX = "dx-form-factory-results";
    public static final String INDEX_MAPPINGFILE = "mappingFile";
    public static final String INDEX_SETTINGSFILE = "settingsFile";

    public static final String TYPE_SUBMISSION = "submission";
    public static final String TYPE_UPLOAD = "upload";
    public static final String TYPE_NAME = "typeName";
    /**
     * MigrateJCRToESAction reads the form identifier from the request parameter with this key.
     */
    public static final String FORM_UUID = "formUUID";

    // Common fields
    public static final String FIELD_ID = "id";
    public static final String FIELD_DEFAULT = "defaultLabel";
    public static final String FIELD_FORMID = "formId";
    public static final String FIELD_NAME = "name";

    // Upload fields
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_MIMETYPE = "mimetype";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_BLOB = "blob";
    public static final String FIELD_SUBMISSIONID = "submissionId";
    public static final String FIELD_FIELDID = "fieldId";

    // Submitted results
    public static final String FIELD_DATE = "submissionDate";
    public static final String FIELD_ORIGIN = "origin";
    public static final String FIELD_IP_ADDRESS = "ipAddress";
    public static final String FIELD_FIELDS = "fields";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_RESULT = "result";
    public static final String FIELD_RENDERERNAME = "rendererName";
    public static final String FIELD_STEPNUMBER = "stepNumber";
	
	/**
	 * This is the only non-string constant in the class.
	 */
	public static final int LABEL_QUERY_SIZE = 10000;
}
