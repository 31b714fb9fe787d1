/*
 * Adds the field llms to the root GraphQL Mutation type through a type extension. Each resolution
 * returns a fresh GqlLlmsMutation, through which the module's mutations are reached.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/** Entry point of the mutations of the module, {@code mutation.llms}. */
@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
public final class LlmsMutationExtension {

    /**
     * Never instantiated; the extension is read only through its static field method.
     */
    private LlmsMutationExtension() {
    }

    @GraphQLField
    @GraphQLName("llms")
    @GraphQLNonNull
    @GraphQLDescription("llms.txt and llms-full.txt mutations")
    public static GqlLlmsMutation llms() {
        return new GqlLlmsMutation();
    }
}
