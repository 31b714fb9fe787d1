package org.selveno.modules.forms.formserialization.models;

public class PrefillField extends SimpleField {
    /**
     * These constants hold the property names matching the dataKey and serviceName fields.
     */
    public static final String DATA_KEY_PROPERTY = "dataKey";
    public static final String SERVICE_NAME_PROPERTY = "serviceName";
    protected String dataKey;
    protected String serviceName;

    /**
     * dataKey and serviceName stay null until their setters run.
     */
    public PrefillField(String jcrId, String name, String nodeType) {
        super(jcrId, name, nodeType);
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
