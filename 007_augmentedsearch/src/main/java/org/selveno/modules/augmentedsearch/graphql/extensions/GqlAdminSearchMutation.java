/*
 * Adds a "search" field to the administrative GraphQL mutation type through a type extension;
 * resolving it returns an empty GqlASAdminMutationResult object, and the mutations themselves sit
 * on that result type.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlASAdminMutationResult;
import org.selveno.modules.graphql.provider.dxm.admin.GqlAdminMutation;

/**
 * Augmented search Graphql entry point for administrative mutations.
 */
@GraphQLTypeExtension(GqlAdminMutation.class)
@SuppressWarnings("unused")
public final class GqlAdminSearchMutation {

    /**
     * Extends GqlAdminMutation with a new sub query "search"
     * @return  {@link GqlASAdminMutationResult}
     */
    @GraphQLField
    @GraphQLName("search")
    @GraphQLDescription("Augmented Search administrative mutations")
    public static GqlASAdminMutationResult search() {
        // A new result instance is built on every resolution of the field, so separate calls never
        // share one object.
        return new GqlASAdminMutationResult();
    }

    /**
     * The only field is static, so nothing needs an instance and the private constructor blocks
     * creating one.
     */
    private GqlAdminSearchMutation() {
    }
}
