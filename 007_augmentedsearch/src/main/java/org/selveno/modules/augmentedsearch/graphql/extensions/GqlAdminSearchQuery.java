package org.selveno.modules.augmentedsearch.graphql.extensions;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.augmentedsearch.graphql.extensions.query.ASAdminQueries;
import org.selveno.modules.graphql.provider.dxm.admin.GqlAdminQuery;

/**
 * Augmented search Graphql entry point for administrative queries.
 */
@GraphQLTypeExtension(GqlAdminQuery.class)
@SuppressWarnings("unused")
public final class GqlAdminSearchQuery {

    /**
     * Extends GqlAdminQuery with a new sub query "search"
     * @return  {@link ASAdminQueries}
     */
    @GraphQLField
    @GraphQLName("search")
    @GraphQLDescription("Augmented Search administrative queries")
    public static ASAdminQueries search() {
        // A new ASAdminQueries is built on every call. It carries no state from this class, so
        // each request starts fresh.
        return new ASAdminQueries();
    }

    /**
     * This class is never instantiated; the static search field is all the type extension needs.
     */
    private GqlAdminSearchQuery() {
    }
}
