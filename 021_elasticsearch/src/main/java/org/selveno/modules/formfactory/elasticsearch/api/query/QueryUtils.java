/*
 * Helper that asks an Elasticsearch cluster, through the transport client's admin API, whether a
 * given index exists.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.transport.TransportClient;

public class QueryUtils {

    public static Boolean doesIndexExist(TransportClient esConnection, String indexName ) {
        ActionFuture<IndicesExistsResponse> mainIndex = esConnection.admin().indices().exists(
                new IndicesExistsRequest(indexName));
        // actionGet blocks until the cluster answers, so the caller waits on a network round trip.
        return mainIndex.actionGet().isExists();
    }
}
