/*
 * Registers a non-null jExperience field on the root GraphQL Mutation type; the getter returns a
 * new GqljExperienceMutation on every resolution.
 */
package org.selveno.modules.jexperience.graphql.extension;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;
import org.selveno.modules.jexperience.graphql.api.GqljExperienceMutation;

@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
public class MutationExtensions {

    public MutationExtensions() {
    }

    @GraphQLField
    @GraphQLName("jExperience")
    @GraphQLNonNull
    @GraphQLDescription("jExperience Mutations")
    public static GqljExperienceMutation getJExperienceMutation() {
        return new GqljExperienceMutation();
    }
}
