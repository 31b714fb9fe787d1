/*
 * GraphQL type Label describing a field's label: field id, label text, choices, language and a
 * defaultLabel flag. It is a mutable bean with a no-arg constructor and setters for every
 * property. The four-argument constructor leaves defaultLabel false, so setDefaultLabel has to be
 * called to mark a default.
 */
package org.selveno.modules.forms.elasticsearch.api.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

@GraphQLName("Label")
@GraphQLDescription("GraphQL object representing form label")
public class Label {

    private String fieldId;
    private String label;
    /**
     * A single string, not a list; any structure inside it is set by whoever builds the label.
     */
    private String choices;
    private String language;
    /**
     * Not set by either constructor, so it starts false.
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
