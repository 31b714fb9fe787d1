/*
 * Exposes two mutation fields on FFESMutation that delete stored form submissions from
 * Elasticsearch. Each resolver fetches the FormESStorageService bean from the Spring context, gets
 * the form's Elasticsearch connection and issues a bulk delete. Success is reported as the absence
 * of bulk failures. Storage exceptions are logged and turned into a false result instead of a
 * GraphQL error, so callers see only true or false.
 */
package org.selveno.modules.formfactory.elasticsearch.api.mutation.deleteformresult;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import java.util.List;

import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.selveno.modules.formfactory.elasticsearch.api.mutation.FFESMutation;
import org.selveno.modules.formfactory.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLTypeExtension(FFESMutation.class)
public class Extension {
    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    @GraphQLField
    public static boolean deleteFormResult(
            @GraphQLName("formId") @GraphQLNonNull String formUUID,
            @GraphQLName("submissionId") @GraphQLNonNull String submissionId) {
        // The bean is looked up on every call rather than cached, so each call uses whatever bean
        // the Spring context holds at that moment.
        FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            TransportClient esConnection = formESStorageService.getElasticsearchConnectionByForm(formUUID);
            BulkResponse bulkResponse = formESStorageService.deleteResult(esConnection, formUUID, submissionId);
            // Success means that no item in the bulk request failed. An item-level failure yields
            // false without any log entry.
            return !bulkResponse.hasFailures();
        } catch (FormFactoryElasticSearchStorageException e) {
            logger.error("Issue with backend storage", e);
            return false;
        }
    }

    /**
     * Same flow as deleteFormResult, but the whole list of submission ids goes to one bulk delete.
     * The GraphQL argument keeps the name submissionId even though it takes a list.
     */
    @GraphQLField
    public static boolean deleteFormResults(
            @GraphQLName("formId") @GraphQLNonNull String formUUID,
            @GraphQLName("submissionId") @GraphQLNonNull List<String> submissionIds) {
        FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            TransportClient esConnection = formESStorageService.getElasticsearchConnectionByForm(formUUID);
            BulkResponse response = formESStorageService.deleteResults(esConnection, formUUID, submissionIds);
            return !response.hasFailures();
        } catch (FormFactoryElasticSearchStorageException e) {
            logger.error("Issue with backend storage", e);
            return false;
        }
    }
}
