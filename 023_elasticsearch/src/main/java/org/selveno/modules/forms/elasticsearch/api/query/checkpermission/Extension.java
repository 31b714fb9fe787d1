/*
 * Adds a hasPermission field to the FFESQuery type. The field passes the permission name and form
 * id to PermissionChecker, along with the language code converted to a Locale. A
 * RepositoryException is logged with its stack trace and rethrown as a DataFetchingException that
 * names only the permission and form, so the GraphQL client sees an error instead of a false
 * result.
 */
package org.selveno.modules.forms.elasticsearch.api.query.checkpermission;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import javax.jcr.RepositoryException;

import org.selveno.modules.forms.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.forms.elasticsearch.util.PermissionChecker;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.utils.LanguageCodeConverters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLTypeExtension(FFESQuery.class)
public class Extension {

    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    /**
     * Private constructor, because the class only carries a static GraphQL field.
     */
    private Extension() {
        super();
    }

    /**
     * All three arguments are non-null in the schema, and the result is whatever PermissionChecker
     * returns.
     */
    @GraphQLField
    public static Boolean hasPermission(@GraphQLNonNull @GraphQLName("permission") @GraphQLDescription("Name of permission to be checked") String permission,
                                              @GraphQLNonNull @GraphQLName("formId") @GraphQLDescription("ID of the form node, on which the permission check will be performed") String formId,
                                              @GraphQLNonNull @GraphQLName("language") @GraphQLDescription("Language in which the permission check should be performed") String language) {
        try {
            return PermissionChecker.checkPermission(permission, formId, LanguageCodeConverters.getLocaleFromCode(language));
        } catch (RepositoryException ex) {
            logger.error("Failed to check permission {} for form {}", permission, formId, ex);
            // The cause is not chained into the thrown exception, so the stack trace is only in
            // the log line above.
            throw new DataFetchingException(String.format("Failed to check permission %s on form %s", permission, formId));
        }
    }
}
