/*
 * Stand-in of the platform's database-connector module: one Elasticsearch 5.6 connection, as stubs/esconnector's for
 * 6.8. Each configuration of the factory PID org.selveno.modules.databaseconnector.elasticsearch (databaseId, host,
 * port, clusterName) registers one TransportClientService with the service properties databaseType=ELASTICSEARCH and
 * databaseId=<id>, whose 5.6 transport client reaches that node.
 */
package org.selveno.modules.elasticsearchconnector.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;

@Component(service = TransportClientService.class, configurationPid = "org.selveno.modules.databaseconnector.elasticsearch",
        configurationPolicy = ConfigurationPolicy.REQUIRE, property = "databaseType=ELASTICSEARCH")
public class ElasticSearchTransportClient implements TransportClientService {

    private String databaseId;
    private String host;
    private int port;
    private String clusterName;
    private TransportClient client;

    @Activate
    void activate(Map<String, Object> properties) {
        databaseId = String.valueOf(properties.get("databaseId"));
        host = String.valueOf(properties.getOrDefault("host", "127.0.0.1"));
        port = Integer.parseInt(String.valueOf(properties.getOrDefault("port", "9300")));
        clusterName = String.valueOf(properties.getOrDefault("clusterName", "elasticsearch"));
        // made with the connection, as the connector does, rather than by its first user
        getTransportClient();
    }

    @Override
    public synchronized TransportClient getTransportClient() {
        if (client == null) {
            // A node in the same JVM (the tests, the README's one-process run) has already set Netty's processor count.
            System.setProperty("es.set.netty.runtime.available.processors", "false");
            try {
                client = new PreBuiltTransportClient(Settings.builder().put("cluster.name", clusterName).build())
                        .addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host), port));
            } catch (UnknownHostException e) {
                throw new IllegalStateException("Unknown Elasticsearch host " + host, e);
            }
        }
        return client;
    }

    /** The client, as the connector module hands it to its users. */
    public Object getClient() {
        return getTransportClient();
    }

    @Override
    public boolean testConnection() {
        return !getTransportClient().connectedNodes().isEmpty();
    }

    @Override
    public JSONObject getStatus() throws JSONException {
        return new JSONObject().put("databaseId", databaseId).put("host", host).put("port", port)
                .put("clusterName", clusterName).put("connected", testConnection());
    }

    @Override
    @Deactivate
    public synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
