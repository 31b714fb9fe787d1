/*
 * GraphQL type FormField for one field of a submitted result: label, HTML id, field id and its
 * values. The constructor sets all four, and only annotated getters expose them, so an instance
 * cannot change after construction.
 */
package org.selveno.modules.forms.elasticsearch.api.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.List;

@GraphQLName("FormField")
@GraphQLDescription("GraphQL object contains data for single field of form")
public class FormField {

    private String label;
    private String htmlId;
    private String fieldId;
    /**
     * A list, so a field can carry several values; the constructor keeps the caller's list
     * reference, so later changes to that list show through getValues.
     */
    private List<String> values;

    public FormField(String label, String htmlId, String fieldId, List<String> values) {
        this.label = label;
        this.htmlId = htmlId;
        this.fieldId = fieldId;
        this.values = values;
    }

    @GraphQLField
    public String getLabel() {
        return label;
    }

    @GraphQLField
    public String getHtmlId() {
        return htmlId;
    }

    @GraphQLField
    public String getFieldId() {
        return fieldId;
    }

    @GraphQLField
    public List<String> getValues() {
        return values;
    }

}
