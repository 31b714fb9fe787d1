/*
 * Exposes a GraphQL query field telling whether a form's submissions still need migrating, which
 * it judges by whether the submission index for the form is absent on the form's Elasticsearch
 * connection.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query.needmigration;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.selveno.modules.formfactory.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.formfactory.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GraphQL type extension
 * providing fields to the {@link FFESQuery} type
 */
@GraphQLTypeExtension(FFESQuery.class)
public class Extension {
    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    private Extension() {
    }

    @GraphQLField
    public static Boolean needMigration(@GraphQLNonNull @GraphQLName("formId") String formUUID) {
        FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            TransportClient esConnection = formESStorageService.getElasticsearchConnectionByForm(formUUID);

            // With no connection there is nothing to check, so the result falls through to false.
            if (esConnection != null) {
                ActionFuture<IndicesExistsResponse> mainIndex = esConnection.admin()
                        .indices()
                        .exists(new IndicesExistsRequest(formESStorageService.getSubmissionIndexName(formUUID)));

                // True means a connection exists but the submission index does not, which is read
                // as needing migration.
                return !mainIndex.actionGet().isExists();
            }

        } catch (FormFactoryElasticSearchStorageException e) {
            // A storage failure is only logged and yields false.
            logger.error("Error with elasticsearch storage", e);
        }

        return false;
    }

}
