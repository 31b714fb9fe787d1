/*
 * Registers this bundle's GraphQL type extensions and specialized node types with the GraphQL
 * provider, but only while LicenseChecker allows it. Otherwise both collections are empty and
 * nothing from this module joins the schema.
 */
package org.selveno.modules.localsite.graphql;

import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import java.util.Collection;
import java.util.Collections;

import org.selveno.modules.graphql.provider.dxm.BundleScanner;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.node.SpecializedType;
import org.selveno.modules.localsite.license.LicenseChecker;
import org.osgi.service.component.annotations.Component;

/**
 * Defines the GraphQL extensions for this component.
 */
@Component(service = DXGraphQLExtensionsProvider.class, immediate = true)
public class Provider implements DXGraphQLExtensionsProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Class<?>> getExtensions() {
        // The license is checked on each call, so the result reflects the license state at the
        // moment the provider is queried.
        if (LicenseChecker.isAllowed()) {
            return BundleScanner.getClasses(this, GraphQLTypeExtension.class);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Class<? extends GqlJcrNode>> getSpecializedTypes() {
        if (LicenseChecker.isAllowed()) {
            // Same license gate as above; the classes are those BundleScanner finds for the
            // SpecializedType annotation.
            return BundleScanner.getClasses(this, SpecializedType.class);
        } else {
            return Collections.emptySet();
        }
    }
}
