/*
 * Publishes, as an OSGi component activated at once, the single GraphQL extension class that adds
 * the Site overview fields to JCR nodes.
 */
package org.selveno.modules.siteoverview.graphql;

import java.util.Collection;
import java.util.List;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

/**
 * Registers the extensions that the Site overview app needs.
 */
@Component(immediate = true, service = DXGraphQLExtensionsProvider.class)
public class SiteOverviewGraphQLProvider implements DXGraphQLExtensionsProvider {

    @Override
    public Collection<Class<?>> getExtensions() {
        // List.of returns an unmodifiable list with one entry.
        return List.of(SiteOverviewNodeExtension.class);
    }
}
