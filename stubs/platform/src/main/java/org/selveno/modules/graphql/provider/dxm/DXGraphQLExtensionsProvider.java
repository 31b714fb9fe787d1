/*
 * Stand-in of the platform's GraphQL provider module: an OSGi service whose classes extend the GraphQL schema.
 * By default the extensions are the classes of the provider's bundle annotated with @GraphQLTypeExtension.
 */
package org.selveno.modules.graphql.provider.dxm;

import java.util.Collection;

import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.node.SpecializedType;

public interface DXGraphQLExtensionsProvider {

    default Collection<Class<?>> getExtensions() {
        return BundleScanner.getClasses(this, GraphQLTypeExtension.class);
    }

    /** The node types of the provider's bundle (@SpecializedType); the stand-in exposes nodes as JCRNode only. */
    default Collection<Class<? extends GqlJcrNode>> getSpecializedTypes() {
        return BundleScanner.getClasses(this, SpecializedType.class);
    }
}
