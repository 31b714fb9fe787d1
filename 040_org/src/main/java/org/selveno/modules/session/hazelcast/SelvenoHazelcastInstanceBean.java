/*
 * Owns a Hazelcast instance manager: the constructor creates it with the discovery services and
 * initializes it with the config, getInstance exposes its instance, and destroy shuts it down and
 * clears the reference, so getInstance after destroy throws NullPointerException.
 */
package org.selveno.modules.session.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;

import org.apache.karaf.cellar.core.discovery.DiscoveryService;

public class SelvenoHazelcastInstanceBean {

    private SelvenoHazelcastInstanceManager instanceManager;

    public SelvenoHazelcastInstanceBean(Config hazelcastConfig, List<DiscoveryService> discoveryServices) {
        instanceManager = new SelvenoHazelcastInstanceManager(discoveryServices);
        instanceManager.init(hazelcastConfig);
    }

    public void destroy() {
        instanceManager.destroy();
        instanceManager = null;
    }

    public HazelcastInstance getInstance() {
        return instanceManager.getHazelcastInstance();
    }

}
