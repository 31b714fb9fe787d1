/*
 * Holds one named setting of a field or validation rule: its type, label, value, an optional jcrId
 * and whether it is translatable. The value may be a String, a Boolean or another object.
 * getValueAsString renders the value as JSON-ready text, which CustomFieldSerializer writes for
 * every option.
 */
package org.selveno.modules.formfactory.webflow.model;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class FieldOption implements Serializable {

    private static final long serialVersionUID = -2013907174175904710L;

    /* Field option data */
    private String name;
    private String type;
    private String label;
    @JsonUnwrapped
    private Object value;
    private String fieldOptionJcrId;
    private boolean translatable;

    public FieldOption() {
    }

    /**
     * Leaves fieldOptionJcrId null.
     */
    public FieldOption(String name, String type, String label, Object value, boolean translatable) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.value = value;
        this.translatable = translatable;
    }

    public FieldOption(String name, String type, String label, Object value, String fieldOptionJcrId, boolean translatable) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.value = value;
        this.fieldOptionJcrId = fieldOptionJcrId;
        this.translatable = translatable;
    }

    public String getValueAsString() {
        // Arrays, objects and booleans are returned as is; other values are quoted
        boolean isString = true;
        // The checks run on toString: text beginning with [, { or | and ending with ] or } passes
        // through, as does exactly true or false, so Boolean true and the String "true" both give
        // true.
        if(value.toString().matches("^[\\[|\\{].*[\\]\\}]$") || value.toString().equals("true") || value.toString().equals("false")) {
            isString = false;
        }
        // Text framed by ^ and $ is treated as a pattern with its backslashes doubled and its double quotes escaped, so
        // ^\d$ becomes "^\\d$". All other text goes through JavaScript escaping.
        if(isString) {
            // Regular expressions only get their backslashes and double quotes escaped
            if(StringUtils.startsWith(value.toString(),"^") && StringUtils.endsWith(value.toString(),"$")) {
                return "\"" + StringUtils.replace(StringUtils.replace(value.toString(),"\\","\\\\"),"\"","\\\"") + "\"";
            } else {
                // Everything else is quoted after JavaScript escaping, so the text 5 gives "5"
                // with quotes and a"b gives "a\"b".
                return "\"" + StringEscapeUtils.escapeJavaScript(value.toString()) + "\"";
            }
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValue() { return value; }

    /**
     * Only String values can be set here; Boolean and other values come in through the
     * constructors.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getFieldOptionJcrId() {
        return fieldOptionJcrId;
    }

    public void setFieldOptionJcrId(String fieldOptionJcrId) {
        this.fieldOptionJcrId = fieldOptionJcrId;
    }

    public boolean isTranslatable() {
        return translatable;
    }

    public void setTranslatable(boolean translatable) {
        this.translatable = translatable;
    }
}
