/*
 * Stand-in of the platform's database-connector module for Elasticsearch over HTTP: for each configured connection
 * (configuration org.selveno.stubs.esrestconnector: connections, then <id>.host, <id>.port, <id>.environmentPrefix)
 * an ElasticRestHighLevelClient OSGi service with the properties databaseType=ELASTICSEARCH and databaseId=<id>.
 */
package org.selveno.stubs.esrestconnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.selveno.modules.elasticsearchconnector.rest.ElasticRestHighLevelClient;

@Component(configurationPid = "org.selveno.stubs.esrestconnector", configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true)
public class ElasticRestConnections {

    private final List<ServiceRegistration<ElasticRestHighLevelClient>> registrations = new ArrayList<>();
    private final List<RestHighLevelClient> clients = new ArrayList<>();

    @Activate
    public void activate(BundleContext context, Map<String, Object> properties) {
        for (String id : String.valueOf(properties.getOrDefault("connections", "")).split(",")) {
            id = id.trim();
            if (id.isEmpty()) {
                continue;
            }
            RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(new HttpHost(
                    String.valueOf(properties.getOrDefault(id + ".host", "127.0.0.1")),
                    Integer.parseInt(String.valueOf(properties.getOrDefault(id + ".port", "9561"))), "http")));
            clients.add(client);
            Hashtable<String, Object> serviceProperties = new Hashtable<>();
            serviceProperties.put("databaseType", "ELASTICSEARCH");
            serviceProperties.put("databaseId", id);
            Object prefix = properties.get(id + ".environmentPrefix");
            registrations.add(context.registerService(ElasticRestHighLevelClient.class,
                    new Connection(client, prefix == null ? null : prefix.toString().trim()), serviceProperties));
        }
    }

    @Deactivate
    public void deactivate() throws IOException {
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
        for (RestHighLevelClient client : clients) {
            client.close();
        }
        clients.clear();
    }

    /** One connection: its client, and the prefix of its environment's indices (none when empty). */
    public static class Connection implements ElasticRestHighLevelClient {
        private final RestHighLevelClient client;
        private final String environmentPrefix;

        Connection(RestHighLevelClient client, String environmentPrefix) {
            this.client = client;
            this.environmentPrefix = environmentPrefix;
        }

        @Override
        public RestHighLevelClient getClient() {
            return client;
        }

        /** The body of the answer to the request. */
        @Override
        public String performRequest(Request request) throws IOException {
            return EntityUtils.toString(client.getLowLevelClient().performRequest(request).getEntity());
        }

        public String getEnvironmentPrefix() {
            return environmentPrefix;
        }
    }
}
