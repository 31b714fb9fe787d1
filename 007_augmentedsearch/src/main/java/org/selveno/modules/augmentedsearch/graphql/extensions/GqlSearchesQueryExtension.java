package org.selveno.modules.augmentedsearch.graphql.extensions;

import graphql.annotations.annotationTypes.GraphQLDeprecate;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;
import graphql.schema.DataFetchingEnvironment;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrQuery;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;

/**
 * Main searches query
 */
@GraphQLTypeExtension(GqlJcrQuery.class)
public class GqlSearchesQueryExtension {

    /**
     * Augmented search Graphql entry point
     * @param siteKey       site key on which to perform the search, can be null for all sites search (or if none configured)
     * @param language      language on which to perform the search
     * @param workspace     workspace on which to perform the search, can be LIVE or EDIT
     * @param environment   DataFetching environment (unused)
     * @return              the search object {@link GqlSearchQueryExtension} containing the object query
     */
    @GraphQLField
    @GraphQLName("searches")
    @GraphQLDescription("Execute one or more search queries")
    @GraphQLDeprecate("This will be removed in future versions")
    public static GqlSearchQueryExtension searches(@GraphQLName("siteKey") @GraphQLDescription("Unique site identifier") String siteKey,
                                                   @GraphQLName("language") @GraphQLDescription("Language to search in") @GraphQLNonNull String language,
                                                   @GraphQLName("workspace") @GraphQLDescription("Can be LIVE or EDIT") @GraphQLNonNull NodeQueryExtensions.Workspace workspace,
                                                   DataFetchingEnvironment environment
    ) {
        // No search runs here. The returned object only captures site, language and workspace, and
        // its nested search field runs the query. A null siteKey is kept and means all sites.
        // Language and workspace are non-null in the schema, so the nested search can call
        // workspace.getValue() without a null check.
        return new GqlSearchQueryExtension(siteKey, language, workspace);
    }
}
