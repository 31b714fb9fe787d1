/*
 * Empty GraphQL object type named FFESQuery; query fields such as hasPermission and formResults
 * attach to it through type extensions.
 */
package org.selveno.modules.forms.elasticsearch.api.query;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;

@GraphQLName("FFESQuery")
@GraphQLDescription("Forms Elasticsearch Query")
public class FFESQuery {

}
