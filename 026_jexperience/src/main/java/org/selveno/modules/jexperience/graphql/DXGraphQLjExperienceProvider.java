/*
 * Registers the jExperience GraphQL extension classes with the DX GraphQL provider through
 * getExtensions, so the node, query and mutation extensions are picked up together.
 */
package org.selveno.modules.jexperience.graphql;

import java.util.Arrays;
import java.util.Collection;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.selveno.modules.jexperience.graphql.extension.JCRNodeExtensions;
import org.selveno.modules.jexperience.graphql.extension.MutationExtensions;
import org.selveno.modules.jexperience.graphql.extension.QueryExtensions;

public class DXGraphQLjExperienceProvider implements DXGraphQLExtensionsProvider {


    @Override
    public Collection<Class<?>> getExtensions() {
        // Arrays.asList returns a fixed-size list, so a new extension class has to be listed here.
        return Arrays.asList(
                JCRNodeExtensions.class,
                QueryExtensions.class,
                MutationExtensions.class
                );
    }
}
