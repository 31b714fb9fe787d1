/*
 * An immediately activated OSGi component with an empty body, implementing only the GraphQL
 * extensions provider interface.
 */
package org.selveno.modules.forge.graphql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

@Component(immediate = true)
public class ForgeGraphQLExtensionsProvider implements DXGraphQLExtensionsProvider {
}
