/*
 * Adds a localization entry point to the GraphQL node mutation type. It hands the mutated node to
 * LocalizationMutation.
 */
package org.selveno.modules.localsite.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNodeMutation;

@GraphQLTypeExtension(GqlJcrNodeMutation.class)
public class LocalSiteJCRNodeMutationExtensions {
    private GqlJcrNodeMutation source;

    public LocalSiteJCRNodeMutationExtensions(GqlJcrNodeMutation source) {
        this.source = source;
    }

    @GraphQLField
    @GraphQLDescription("Local Site Manager API")
    public LocalizationMutation localization() {
        return new LocalizationMutation(source);
    }
}
