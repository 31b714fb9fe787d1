/*
 * Provides the total number of stored submissions for a form as a GraphQL field on FFESQuery. It
 * runs a match-all search that returns no hits against the form's submission index and reads the
 * reported total hit count.
 */
package org.selveno.modules.forms.elasticsearch.api.query.submissionTotal;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import java.io.IOException;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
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

    private Extension() {
    }

    /**
     * Returns 0 when the index is missing and also after logging an I/O or storage exception, so a
     * result of 0 does not by itself show that the form has no submissions.
     */
    @GraphQLField
    public static long submissionTotal(@GraphQLNonNull @GraphQLName("formId") String formUUID) {
        FormESStorageService formESStorageService = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");

        try {
            RestHighLevelClient esConnection = formESStorageService.getElasticsearchConnectionByForm(formUUID);
            final String indexName = formESStorageService.getSubmissionIndexName(formUUID);

            if (!QueryUtils.doesIndexExist(esConnection, indexName)) {
                return 0;
            }

            SearchRequest searchRequest = new SearchRequest(indexName);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchRequest.source(searchSourceBuilder);

            searchSourceBuilder.query(QueryBuilders.matchAllQuery());
            // size(0) skips fetching documents; only the hit total in the response is read.
            searchSourceBuilder.size(0);

            SearchResponse response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
            return response.getHits().getTotalHits().value;
        } catch (IOException | FormFactoryElasticSearchStorageException e) {
            // SLF4J fills the {} placeholder with formUUID and treats the trailing exception as
            // the throwable, so its stack trace is logged.
            logger.error("Could not get Total of submission form form {}", formUUID, e);
        }

        return 0;
    }
}
