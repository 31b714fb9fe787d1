/*
 * Wraps a single string value as a GraphQL term input object. The constructor stores the value as
 * given, and the value is exposed back through a non-null "value" field.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

/**
 * Filter term model for GraphQL API
 */
@GraphQLName("filterTerm")
@GraphQLDescription("Term input object")
public class GqlFilterTerm {

    private String value;

    public GqlFilterTerm(@GraphQLName("value") @GraphQLNonNull String value) {
        this.value = value;
    }

    @GraphQLField()
    @GraphQLName("value")
    @GraphQLDescription("Value of the term")
    @GraphQLNonNull()
    public String getValue() {
        return value;
    }
}
