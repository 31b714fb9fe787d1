/*
 * Registers an OSGi service of type DXGraphQLExtensionsProvider, created immediately when the
 * component activates. It returns the classes that hold this module's GraphQL query and mutation
 * extensions.
 */
package org.selveno.modules.formfactory.elasticsearch.api;

import java.util.Arrays;
import java.util.Collection;

import org.selveno.modules.formfactory.elasticsearch.api.query.FormFactoryElasticsearchStorageExtension;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

@Component(service = DXGraphQLExtensionsProvider.class, immediate = true)
public class DXGraphQLExtension implements DXGraphQLExtensionsProvider {
    @Override
    public Collection<Class<?>> getExtensions() {
        // Two entries share the simple name FormFactoryElasticsearchStorageExtension: the imported
        // one comes from the query package and the fully qualified one from mutation. The other
        // entries are the Extension classes of separate query and mutation subpackages. A new
        // extension class must be added to this list to be returned.
        return Arrays.asList(FormFactoryElasticsearchStorageExtension.class,
        org.selveno.modules.formfactory.elasticsearch.api.mutation.FormFactoryElasticsearchStorageExtension.class,
        org.selveno.modules.formfactory.elasticsearch.api.query.needmigration.Extension.class,
        org.selveno.modules.formfactory.elasticsearch.api.query.formresults.Extension.class,
        org.selveno.modules.formfactory.elasticsearch.api.query.formresultscount.Extension.class,
        org.selveno.modules.formfactory.elasticsearch.api.query.submissionTotal.Extension.class,
        org.selveno.modules.formfactory.elasticsearch.api.query.checkpermission.Extension.class,
        org.selveno.modules.formfactory.elasticsearch.api.query.esconnectioncheck.Extension.class,
        org.selveno.modules.formfactory.elasticsearch.api.mutation.deleteformresult.Extension.class);
    }
}
