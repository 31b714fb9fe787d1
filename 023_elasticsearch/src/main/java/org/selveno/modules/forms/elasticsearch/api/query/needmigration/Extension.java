/*
 * Reports whether a form's submissions need migration: the answer is true when the form has an
 * Elasticsearch connection but no submission index.
 */
package org.selveno.modules.forms.elasticsearch.api.query.needmigration;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.elasticsearch.client.RestHighLevelClient;
import org.selveno.modules.forms.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.forms.elasticsearch.api.query.QueryUtils;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLTypeExtension(FFESQuery.class)
public class Extension {

    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    /**
     * Private because the class is used only through its static GraphQL field.
     */
    private Extension() {
    }

    /**
     * Returns true only when a connection is found and QueryUtils.doesIndexExist reports the
     * submission index absent. A null connection gives false, and so does a storage exception,
     * which is logged.
     */
    @GraphQLField
    public static Boolean needMigration(@GraphQLNonNull @GraphQLName("formId") String formUUID) {

        FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");

        try {
            RestHighLevelClient esConnection = formESStorageService.getElasticsearchConnectionByForm(formUUID);

            if(esConnection != null) {
                final String indexName = formESStorageService.getSubmissionIndexName(formUUID);
                return !QueryUtils.doesIndexExist(esConnection, indexName);
            }
        } catch (FormFactoryElasticSearchStorageException e) {
            logger.error("Error with elasticsearch storage", e);
        }

        return false;
    }

}
