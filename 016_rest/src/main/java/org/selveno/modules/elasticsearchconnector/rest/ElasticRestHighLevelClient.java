/*
 * Defines an Elasticsearch connection service that exposes a high-level REST client and runs raw
 * REST requests, returning a String.
 */
package org.selveno.modules.elasticsearchconnector.rest;

import java.io.IOException;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestHighLevelClient;
import org.selveno.modules.databaseConnector.services.ConnectionService;

public interface ElasticRestHighLevelClient extends ConnectionService {
    @Override
    public RestHighLevelClient getClient();
    /**
     * Throws IOException, which callers must handle or propagate.
     */
    public String performRequest(Request request) throws IOException;
}
