/*
 * Adds an ffesstorage field to the root GraphQL Mutation type. Resolving it yields a fresh,
 * stateless FFESMutation, whose own fields come from other type extensions, such as the submission
 * delete extension, and carry the actual operations.
 */
package org.selveno.modules.formfactory.elasticsearch.api.mutation;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
public class FormFactoryElasticsearchStorageExtension {

    @GraphQLField
    @GraphQLName("ffesstorage")
    @GraphQLDescription("Form Factory Elasticsearch Storage Queries")
    public static FFESMutation getFormFactoryElasticsearchStorage() {
        return new FFESMutation();
    }

}
