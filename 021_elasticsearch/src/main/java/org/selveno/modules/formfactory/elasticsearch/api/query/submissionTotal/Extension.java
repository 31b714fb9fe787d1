/*
 * Exposes a GraphQL query field giving the total number of submissions stored for a form. The
 * field looks up the form's connection and submission index through the storage service, then
 * counts the documents with a match-all search that returns no hits, only the total.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query.submissionTotal;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.formfactory.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.formfactory.elasticsearch.api.query.QueryUtils;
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
    public static long submissionTotal(@GraphQLNonNull @GraphQLName("formId") String formUUID) {
        FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            TransportClient esConnection = formESStorageService.getElasticsearchConnectionByForm(formUUID);
            String indexName = formESStorageService.getSubmissionIndexName(formUUID);

            // A missing index gives 0, just as a storage failure does below.
            if (QueryUtils.doesIndexExist(esConnection, indexName)) {
                // setSource must come before setQuery, since setSource replaces the request's
                // source and would drop a query set earlier; size 0 keeps the documents themselves
                // out of the response.
                SearchResponse response = esConnection.prepareSearch(indexName)
                        .setSource(new SearchSourceBuilder().size(0))
                        .setQuery(QueryBuilders.matchAllQuery())
                        .get();

                // The total counts every document that matches the match-all query, regardless of
                // the size of 0.
                return response.getHits().getTotalHits();
            }
        } catch (FormFactoryElasticSearchStorageException e) {
            logger.error("Could not get Total of submission form form {}", formUUID, e);
        }
        return 0L;
    }

}
