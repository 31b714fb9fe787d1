package org.selveno.modules.formfactory.elasticsearch;

/**
 * {@link Constants} is a class centralizing the creation of constants used in Elasticsearch management.
 *
 *
 */
public class Constants {

    /** Backend Type */
    public static final String BACKEND_TYPE = "ELASTICSEARCH";

    /** The prefix of the index name in Elasticsearch */
    public static final String INDEX_PREFIX = "dx-form-factory-results";

    /** The path of the mapping file needed for creating the index in Elasticsearch */
    public static final String INDEX_MAPPINGFILE = "mappingFile";

    /** The path of the settings file needed for creating the index in Elasticsearch */
    public static final String INDEX_SETTINGSFILE = "settingsFile";

    /** Type used in Elasticsearch */
    public static final String TYPE_SUBMISSION = "submission";

    /** Type used in Elasticsearch for file uploads */
    public static final String TYPE_UPLOAD = "upload";

    public static final String TYPE_NAME = "typeName";

    /** ID constants */
    public static final String FORM_UUID     = "formUUID";
    /**
     * Same string as the Label property defaultLabel.
     */
    public static final String FIELD_DEFAULT = "defaultLabel";
    public static final String FIELD_FORMID  = "formId";
    /** Fields constants */
    public static final String FIELD_ID             = "id";
    public static final String FIELD_NAME           = "name";
    public static final String FIELD_USERNAME       = "username";
    public static final String FIELD_MIMETYPE       = "mimetype";
    public static final String FIELD_SIZE           = "size";
    public static final String FIELD_BLOB           = "blob";
    public static final String FIELD_SUBMISSIONID   = "submissionId";
    public static final String FIELD_FIELDID        = "fieldId";
    public static final String FIELD_DATE           = "submissionDate";
    public static final String FIELD_ORIGIN         = "origin";
    public static final String FIELD_IP_ADDRESS     = "ipAddress";
    public static final String FIELD_FIELDS         = "fields";
    public static final String FIELD_LABEL          = "label";
    public static final String FIELD_RESULT         = "result";
    public static final String FIELD_RENDERERNAME   = "rendererName";
    public static final String FIELD_STEPNUMBER     = "stepNumber";

    /**
     * Maximum number of hits requested when querying labels. Elasticsearch rejects a from+size
     * above the index's max_result_window, which defaults to 10000, so raising this also needs
     * that index setting raised.
     */
    public static final int LABEL_QUERY_SIZE = 10000;
}
