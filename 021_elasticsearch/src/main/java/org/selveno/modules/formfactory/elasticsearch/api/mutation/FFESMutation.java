/*
 * Empty GraphQL object type named FFESMutation, serving as the namespace onto which the
 * Elasticsearch storage mutation fields are attached.
 */
package org.selveno.modules.formfactory.elasticsearch.api.mutation;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;

@GraphQLName("FFESMutation")
@GraphQLDescription("Form Factory Elasticsearch Query")
public class FFESMutation {
}
