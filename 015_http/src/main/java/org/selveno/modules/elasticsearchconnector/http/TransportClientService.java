/*
 * Contract for a component that owns an Elasticsearch TransportClient and offers a connection
 * test, client access, a JSON status report and closing.
 */
package org.selveno.modules.elasticsearchconnector.http;

import org.elasticsearch.client.transport.TransportClient;
import org.json.JSONException;
import org.json.JSONObject;

public interface TransportClientService {
    boolean testConnection();

    TransportClient getTransportClient();

    JSONObject getStatus() throws JSONException;

    void close();
}
