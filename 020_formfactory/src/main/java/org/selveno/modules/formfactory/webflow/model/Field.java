/*
 * Holds one form field: its title, FieldOption settings, optional ValidationField rules, node
 * type, jcrId, choiceField text, a blockInput flag and the names of the validation types it
 * supports. Jackson converts it through CustomFieldSerializer and CustomFieldDeserializer, named
 * in the class annotations, so changes to the JSON layout belong in those two classes.
 */
package org.selveno.modules.formfactory.webflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Field class
 *
 */
@JsonSerialize(using = CustomFieldSerializer.class)
@JsonDeserialize(using = CustomFieldDeserializer.class)
public class Field implements Serializable {


    private static final long serialVersionUID = 7297706581375643397L;

    /* Field data */
    private String title;
    /**
     * Option names become JSON keys when serialized, so names within one field need to be
     * distinct.
     */
    private List<FieldOption> options;
    /**
     * Stays null when the six-argument or no-argument constructor is used; the serializer checks
     * for null before writing validations.
     */
    private List<ValidationField> validations;
    private String fieldJcrId;
    private String nodeType;
    /**
     * Starts empty rather than null, so the deserializer can add to it after construction and the
     * serializer can test its size.
     */
    private List<String> supportedValidationTypes = new ArrayList<String>();
    private String choiceField;
    private boolean blockInput;

    /**
     * Leaves every reference null except supportedValidationTypes; options must be set before
     * serializing, since the serializer iterates them.
     */
    public Field() {
    }

    /**
     * Stores the given lists themselves, so later changes to them show in this field.
     */
    public Field(String title, List<FieldOption> options, List<ValidationField> validations, String nodeType, String fieldJcrId, String choiceField, boolean blockInput) {
        this.title = title;
        this.options = options;
        this.validations = validations;
        this.nodeType = nodeType;
        this.fieldJcrId = fieldJcrId;
        this.choiceField = choiceField;
        this.blockInput = blockInput;
    }

    /**
     * Same as the full constructor without validations, which stay null.
     */
    public Field(String title, List<FieldOption> options, String nodeType, String fieldJcrId, String choiceField, boolean blockInput) {
        this.title = title;
        this.options = options;
        this.nodeType = nodeType;
        this.fieldJcrId = fieldJcrId;
        this.choiceField = choiceField;
        this.blockInput = blockInput;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("fields")
    public List<FieldOption> getOptions() {
        return options;
    }

    @JsonProperty("fields")
    public void setOptions(List<FieldOption> options) {
        this.options = options;
    }

    public List<ValidationField> getValidations() {
        return validations;
    }

    public void setValidations(List<ValidationField> validations) {
        this.validations = validations;
    }

    public String getFieldJcrId() {
        return fieldJcrId;
    }

    public void setFieldJcrId(String fieldJcrId) {
        this.fieldJcrId = fieldJcrId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    @JsonProperty("supportedValidationTypes")
    public List<String> getSupportedValidationTypes() {
        return supportedValidationTypes;
    }

    @JsonProperty("supportedValidationTypes")
    public void setSupportedValidationTypes(List<String> supportedValidationTypes) {
        this.supportedValidationTypes = supportedValidationTypes;
    }

    @JsonProperty("choiceField")
    public String getChoiceField() {
        return choiceField;
    }

    @JsonProperty("choiceField")
    public void setChoiceField(String choiceField) {
        this.choiceField = choiceField;
    }

    public boolean isBlockInput() {
        return blockInput;
    }

    public void setBlockInput(boolean blockInput) {
        this.blockInput = blockInput;
    }
}
