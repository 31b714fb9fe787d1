/*
 * Adds the field llms to the root GraphQL Query type through a type extension. Each resolution
 * returns a fresh GqlLlmsQuery that carries the module's queries.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/** Entry point of the queries of the module, {@code query.llms}. */
@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
public final class LlmsQueryExtension {

    /**
     * Private, as the field is a static method and no instance is needed.
     */
    private LlmsQueryExtension() {
    }

    @GraphQLField
    @GraphQLName("llms")
    @GraphQLNonNull
    @GraphQLDescription("llms.txt and llms-full.txt queries")
    public static GqlLlmsQuery llms() {
        return new GqlLlmsQuery();
    }
}
