/*
 * Declares an OSGi component, activated immediately, that implements DXGraphQLExtensionsProvider
 * without adding any methods of its own.
 */
package org.selveno.modules.augmentedsearch.graphql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

@Component(immediate = true)
public class SearchProviderGraphQLExtensionProvider implements DXGraphQLExtensionsProvider {
}
