/*
 * Empty GraphQL object type named FFESMutation; mutation fields such as the form result deletions
 * attach to it through type extensions.
 */
package org.selveno.modules.forms.elasticsearch.api.mutation;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;

@GraphQLName("FFESMutation")
@GraphQLDescription("Forms Elasticsearch Query")
public class FFESMutation {
}
