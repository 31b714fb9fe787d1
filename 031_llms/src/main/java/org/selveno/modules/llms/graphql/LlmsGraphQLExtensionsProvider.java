package org.selveno.modules.llms.graphql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

/** Registers the GraphQL extensions of the module, and nothing more. */
@Component(service = DXGraphQLExtensionsProvider.class, immediate = true)
public class LlmsGraphQLExtensionsProvider implements DXGraphQLExtensionsProvider {
}
