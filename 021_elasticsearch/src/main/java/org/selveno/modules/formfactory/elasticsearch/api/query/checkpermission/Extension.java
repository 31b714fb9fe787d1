/*
 * Adds a hasPermission query field to FFESQuery that checks a named permission on a form node in a
 * given language. The language code is converted to a Locale and passed, with the permission and
 * form id, to PermissionChecker. A repository failure is logged and surfaced as a
 * DataFetchingException naming the permission and the form.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query.checkpermission;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import javax.jcr.RepositoryException;

import org.selveno.modules.formfactory.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.formfactory.elasticsearch.util.PermissionChecker;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.utils.LanguageCodeConverters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLTypeExtension(FFESQuery.class)
public class Extension {
    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    // Hide default constructor
    private Extension() {}

    @GraphQLField
    public static Boolean hasPermission(@GraphQLName("permission") @GraphQLNonNull @GraphQLDescription("Name of permission to be checked") String permission,
                                        @GraphQLName("formId") @GraphQLNonNull @GraphQLDescription("ID of the form node, on which the permission check will be performed") String formId,
                                        @GraphQLName("language") @GraphQLNonNull @GraphQLDescription("Language in which the permission check should be performed") String language) {
        // Starts as null and is only overwritten by the checker's result. The catch branch throws,
        // so null is returned only if the checker itself returns null.
        Boolean result = null;
        try {
            result = PermissionChecker.checkPermission(permission, formId, LanguageCodeConverters.getLocaleFromCode(language));
        } catch (RepositoryException ex) {
            logger.error("Failed to check permission {} for form {}", permission, formId, ex);
            // The client message leaves out the underlying exception, whose details reach only the
            // log.
            throw new DataFetchingException(String.format("Failed to check permission %s on form %s", permission, formId));
        }
        return result;
    }
}
