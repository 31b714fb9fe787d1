/*
 * Registered at startup as an OSGi DXGraphQLExtensionsProvider. It gives the GraphQL provider the
 * list of classes to add as schema extensions: the query and mutation storage extensions plus one
 * extension class for each operation listed.
 */
package org.selveno.modules.forms.elasticsearch.api;

import java.util.Arrays;
import java.util.Collection;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

@Component(service = DXGraphQLExtensionsProvider.class, immediate = true)
public class DXGraphQLExtension implements DXGraphQLExtensionsProvider {

    @Override
    public Collection<Class<?>> getExtensions() {
        // Fully qualified names are needed because two classes share the simple name
        // FormFactoryElasticsearchStorageExtension and several are called Extension; only their
        // packages tell them apart. A new operation is exposed only once its class is added to
        // this list.
        return Arrays.asList(
                org.selveno.modules.forms.elasticsearch.api.query.FormFactoryElasticsearchStorageExtension.class,
                org.selveno.modules.forms.elasticsearch.api.mutation.FormFactoryElasticsearchStorageExtension.class,
                org.selveno.modules.forms.elasticsearch.api.query.needmigration.Extension.class,
                org.selveno.modules.forms.elasticsearch.api.query.formresults.Extension.class,
                org.selveno.modules.forms.elasticsearch.api.query.formresultscount.Extension.class,
                org.selveno.modules.forms.elasticsearch.api.query.submissionTotal.Extension.class,
                org.selveno.modules.forms.elasticsearch.api.query.checkpermission.Extension.class,
                org.selveno.modules.forms.elasticsearch.api.query.esconnectioncheck.Extension.class,
                org.selveno.modules.forms.elasticsearch.api.mutation.deleteformresult.Extension.class
        );
    }
}
