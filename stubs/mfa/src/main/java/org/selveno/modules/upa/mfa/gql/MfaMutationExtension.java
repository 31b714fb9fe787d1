/* Stand-in of the platform's MFA module: mutation { mfaFactors { … } } leads to the factors' mutations. */
package org.selveno.modules.upa.mfa.gql;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

@GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
public final class MfaMutationExtension {

    private MfaMutationExtension() {
    }

    @GraphQLField
    @GraphQLName("mfaFactors")
    public static FactorsMutation getFactors() {
        return new FactorsMutation();
    }
}
