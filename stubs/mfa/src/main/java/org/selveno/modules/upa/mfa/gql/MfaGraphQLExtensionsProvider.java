/* Stand-in of the platform's MFA module: registers its GraphQL extension. */
package org.selveno.modules.upa.mfa.gql;

import java.util.Collection;
import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;

@Component(service = DXGraphQLExtensionsProvider.class, immediate = true)
public class MfaGraphQLExtensionsProvider implements DXGraphQLExtensionsProvider {

    @Override
    public Collection<Class<?>> getExtensions() {
        return List.of(MfaMutationExtension.class);
    }
}
