package org.selveno.modules.esclient.services;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.selveno.modules.elasticsearchconnector.http.TransportClientService;

/**
 * The Elasticsearch client's service: the Elasticsearch connections registered in OSGi, by database id, and the
 * indices they hold.
 */
@Component(service = ESService.class)
public class ESService {

    private static final String ES_CONNECTIONS = "(databaseType=ELASTICSEARCH)";

    private BundleContext bundleContext;

    @Activate
    void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    private Collection<ServiceReference<TransportClientService>> getConnectionReferences() {
        try {
            return bundleContext.getServiceReferences(TransportClientService.class, ES_CONNECTIONS);
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The database ids of the registered connections, sorted. */
    public Collection<String> listConnections() {
        Collection<String> connections = new TreeSet<>();
        for (ServiceReference<TransportClientService> reference : getConnectionReferences()) {
            connections.add(String.valueOf(reference.getProperty("databaseId")));
        }
        return connections;
    }

    /** Each index of the reachable connections, with the database id of the connection that holds it. */
    public Map<String, String> listIndices() {
        Map<String, String> indices = new TreeMap<>();
        for (ServiceReference<TransportClientService> reference : getConnectionReferences()) {
            TransportClientService connection = bundleContext.getService(reference);
            try {
                for (String index : connection.getTransportClient().admin().cluster().prepareState().get().getState()
                        .getMetaData().getConcreteAllIndices()) {
                    indices.put(index, String.valueOf(reference.getProperty("databaseId")));
                }
            } catch (NoNodeAvailableException e) {
                // an unreachable connection holds no index to list
            } finally {
                bundleContext.ungetService(reference);
            }
        }
        return indices;
    }
}
