/*
 * Empty GraphQL object type named FFESQuery, the namespace onto which the Elasticsearch storage
 * query fields are attached.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;

@GraphQLName("FFESQuery")
@GraphQLDescription("Form Factory Elasticsearch Query")
public class FFESQuery {
}
