/*
 * Stand-in of the platform's GraphQL provider module: an OSGi service whose classes extend the GraphQL schema.
 * By default the extensions are the classes of the provider's bundle annotated with @GraphQLTypeExtension.
 */
package org.selveno.modules.graphql.provider.dxm;

import java.util.Collection;

import graphql.annotations.annotationTypes.GraphQLTypeExtension;

public interface DXGraphQLExtensionsProvider {

    default Collection<Class<?>> getExtensions() {
        return BundleScanner.getClasses(this, GraphQLTypeExtension.class);
    }
}
