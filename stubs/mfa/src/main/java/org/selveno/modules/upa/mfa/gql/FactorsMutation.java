/* Stand-in of the platform's MFA module: the mutations of the authentication factors, which factor modules extend. */
package org.selveno.modules.upa.mfa.gql;

import graphql.annotations.annotationTypes.GraphQLName;

@GraphQLName("MfaFactorsMutation")
public class FactorsMutation {
}
