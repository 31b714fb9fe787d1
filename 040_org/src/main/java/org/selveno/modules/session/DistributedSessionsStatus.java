package org.selveno.modules.session;

/**
 * Status of the distributed sessions.
 */
public class DistributedSessionsStatus {

    /**
     * Snapshot built by HazelcastInstanceManager.getStatus. The two counts come from separate
     * clusters, Hazelcast and Cellar, and can differ.
     */
    private final int hazelcastClusterNodesCount;
    private final int cellarClusterNodesCount;
    private final boolean hazelcastRunning;

    /**
     * Constructs the status based on parameters
     *
     * @param hazelcastClusterNodesCount number of nodes in Hazelcast cluster
     * @param cellarClusterNodesCount    number of cellar nodes
     * @param hazelcastRunning           is Hazelcast running
     */
    public DistributedSessionsStatus(final int hazelcastClusterNodesCount, final int cellarClusterNodesCount, final boolean hazelcastRunning) {
        this.hazelcastClusterNodesCount = hazelcastClusterNodesCount;
        this.cellarClusterNodesCount = cellarClusterNodesCount;
        this.hazelcastRunning = hazelcastRunning;
    }

    /**
     * Number of nodes in the Hazelcast cluster.
     */
    public int getHazelcastClusterNodesCount() {
        return hazelcastClusterNodesCount;
    }

    /**
     * Number of nodes in the cellar cluster
     */
    public int getCellarClusterNodesCount() {
        return cellarClusterNodesCount;
    }

    /**
     * Is the Hazelcast instance running.
     */
    public boolean isHazelcastRunning() {
        return hazelcastRunning;
    }
}
