/*
 * Stand-in of the platform: its cluster. A discovery service names the cluster's members (cluster.hazelcast.members,
 * host:port of their cluster ports); in cluster mode (cluster.activated=true) it runs, as the platform does, Karaf
 * Cellar's cluster manager on a Hazelcast member bound to cluster.hazelcast.bindPort.
 */
package org.selveno.host;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.discovery.DiscoveryService;
import org.apache.karaf.cellar.hazelcast.HazelcastClusterManager;
import org.osgi.framework.BundleContext;
import org.springframework.context.support.GenericApplicationContext;

final class Cluster implements DiscoveryService {

    private final Set<String> members;
    private HazelcastInstance instance;

    Cluster(Properties settings, BundleContext platform) {
        members = new LinkedHashSet<>(Arrays.asList(settings.getProperty("cluster.hazelcast.members").split("\\s*,\\s*")));
        platform.registerService(DiscoveryService.class, this, null);
        if (!Boolean.parseBoolean(settings.getProperty("cluster.activated"))) {
            return;
        }
        Config config = new Config("cellar-" + settings.getProperty("cluster.node.serverId"));
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.setProperty("hazelcast.shutdownhook.enabled", "false");
        config.getGroupConfig().setName("cellar");
        config.getNetworkConfig().setPort(Integer.parseInt(settings.getProperty("cluster.hazelcast.bindPort")))
                .setPortAutoIncrement(false);
        config.getNetworkConfig().getInterfaces().setEnabled(true)
                .addInterface(settings.getProperty("cluster.tcp.bindAddress"));
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).setMembers(members.stream().toList());
        instance = Hazelcast.newHazelcastInstance(config);
        HazelcastClusterManager clusterManager = new HazelcastClusterManager();
        clusterManager.setInstance(instance);
        platform.registerService(ClusterManager.class, clusterManager, null);
    }

    /** Module Spring contexts find the discovery service among the platform's beans. */
    void register(GenericApplicationContext platformBeans) {
        platformBeans.registerBean("discoveryService", DiscoveryService.class, () -> this);
    }

    void stop() {
        if (instance != null) {
            instance.shutdown();
        }
    }

    @Override
    public Set<String> discoverMembers() {
        return members;
    }

    @Override
    public void refresh() {
        // the members are the configured ones
    }

    @Override
    public void signIn() {
        // members are not registered anywhere
    }

    @Override
    public void signOut() {
        // members are not registered anywhere
    }
}
