package org.selveno.modules.upa.mfa.webauthn.gql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

/**
 * Registers this module with graphql-dxm-provider so that the GraphQL type
 * extensions of this package are discovered.
 */
@Component(immediate = true)
public class ExtensionsAutoDiscovery implements DXGraphQLExtensionsProvider {
}
