/*
 * Registers a jExperience field on the root GraphQL Query type that returns a new GqljExperience
 * on every resolution; unlike the mutation field, it is not declared non-null.
 */
package org.selveno.modules.jexperience.graphql.extension;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;
import org.selveno.modules.jexperience.graphql.api.GqljExperience;

@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
public class QueryExtensions {

    public QueryExtensions() {
    }

    @GraphQLField
    @GraphQLName("jExperience")
    public static GqljExperience getJExperience() {
        return new GqljExperience();
    }
}
