package org.selveno.modules.forms.elasticsearch.api.query;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

/**
 * This class does extend the basic Query object for GraphQL and add's FFESStorageQueries onto it
 * resulting in the endpoint like: http://127.0.0.1:8080/modules/graphql?query={ffesstorage{WHEREEVERYOURLANDS}}
 */
@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
public class FormFactoryElasticsearchStorageExtension {

    @GraphQLField
    @GraphQLName("ffesstorage")
    @GraphQLDescription("Forms Elasticsearch Storage Queries")
    public static FFESQuery getFormFactoryElasticsearchStorage() {
        return new FFESQuery();
    }

}
