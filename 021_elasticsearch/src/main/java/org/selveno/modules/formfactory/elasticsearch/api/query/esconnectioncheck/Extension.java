/*
 * Adds a hasValidESConnection query field that reports whether an Elasticsearch connection can be
 * obtained for a form. It asks FormESStorageService for the connection and discards it. The answer
 * is false exactly when that call throws FormFactoryElasticSearchStorageException, which is logged
 * first.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query.esconnectioncheck;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.formfactory.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.formfactory.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLTypeExtension(FFESQuery.class)
public class Extension {
    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    // Hide default constructor
    private Extension() {}

    @GraphQLField
    public static Boolean hasValidESConnection(@GraphQLName("formId") @GraphQLNonNull String formUUID) {
        FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            // Only the act of resolving the connection matters here; no request is sent over it.
            formESStorageService.getElasticsearchConnectionByForm(formUUID);
        } catch (FormFactoryElasticSearchStorageException e) {
            logger.error("Error with elasticsearch connection", e);
            return false;
        }

        return true;
    }
}
