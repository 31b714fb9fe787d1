/*
 * Read-only GraphQL object FormField for one answered field of a form result, with its label, HTML
 * id, field id and submitted values. All four are set once by the constructor and exposed through
 * getters annotated as GraphQL fields.
 */
package org.selveno.modules.formfactory.elasticsearch.api.models;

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
     * Keeps the list reference passed in, so later changes to that list show through getValues.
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
