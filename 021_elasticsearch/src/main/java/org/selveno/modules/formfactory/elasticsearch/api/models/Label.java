/*
 * GraphQL object Label for one form field's label in a given language, with the field's choices
 * held as a single string. It can be built empty and filled through setters, or built with field
 * id, label, choices and language. Neither constructor sets defaultLabel, so it stays false until
 * setDefaultLabel is called.
 */
package org.selveno.modules.formfactory.elasticsearch.api.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

@GraphQLName("Label")
@GraphQLDescription("GraphQL object representing form label")
public class Label {
    private String fieldId;
    private String label;
    private String choices;
    private String language;
    /**
     * Exposed to GraphQL through isDefaultLabel; because it is a primitive, an unset value reads
     * as false rather than null.
     */
    private boolean defaultLabel;

    public Label() {
    }

    public Label(String fieldId, String label, String choices, String language) {
        this.fieldId = fieldId;
        this.label = label;
        this.choices = choices;
        this.language = language;
    }

    @GraphQLField
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @GraphQLField
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @GraphQLField
    public String getChoices() {
        return choices;
    }

    public void setChoices(String choices) {
        this.choices = choices;
    }

    @GraphQLField
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @GraphQLField
    public boolean isDefaultLabel() {
        return defaultLabel;
    }

    public void setDefaultLabel(boolean defaultLabel) {
        this.defaultLabel = defaultLabel;
    }
}
