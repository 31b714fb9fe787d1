package org.selveno.modules.marketingfactory.graphql;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;

/**
 * Registered as an OSGi service of this type (META-INF/spring/002_org.xml): its bundle's GraphQL extensions, the
 * marketingFactory field of a node (JCRNodeExtensions), join the schema.
 */
public class DXGraphQLMarketingFactoryProvider implements DXGraphQLExtensionsProvider {
}
