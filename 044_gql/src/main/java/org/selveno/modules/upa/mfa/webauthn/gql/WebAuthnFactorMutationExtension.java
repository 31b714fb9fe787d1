package org.selveno.modules.upa.mfa.webauthn.gql;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.upa.mfa.gql.FactorsMutation;

/**
 * Extends {@code FactorsMutation} with the {@code webauthn} field exposing the
 * WebAuthn factor mutations.
 */
@GraphQLTypeExtension(FactorsMutation.class)
public class WebAuthnFactorMutationExtension {

    private WebAuthnFactorMutationExtension() {
    }

    /**
     * Static because the private constructor leaves no instance to call it on; each resolution
     * builds a new WebAuthnFactorMutation.
     */
    @GraphQLField
    @GraphQLName("webauthn")
    public static WebAuthnFactorMutation webauthn() {
        return new WebAuthnFactorMutation();
    }
}
