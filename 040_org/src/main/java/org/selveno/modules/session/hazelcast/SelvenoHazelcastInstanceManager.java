/*
 * Starts the Hazelcast instance for distributed sessions and, when TCP/IP join is enabled, fills
 * its member list from the Karaf Cellar discovery services. It then re-checks that list every ten
 * seconds on a single-thread scheduler. init must run before run or destroy, since both read the
 * instance and member set it assigns. With TCP/IP join on, init loads sessions saved in a
 * temp-directory file into an empty sessions map. destroy stops the scheduler, writes this
 * member's sessions to that file, then shuts the instance down.
 */
package org.selveno.modules.session.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.karaf.cellar.core.discovery.DiscoveryService;
import org.apache.karaf.cellar.core.utils.CellarUtils;
import org.selveno.modules.session.HazelcastInstanceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.session.MapSession;

/**
 * Selveno specific hazelcast initialization manager.
 *
 */
public class SelvenoHazelcastInstanceManager implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(SelvenoHazelcastInstanceManager.class);
    private final List<DiscoveryService> discoveryServices;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private HazelcastInstance hazelcastInstance;
    /**
     * Last member set seen, assigned only when TCP/IP join is enabled and compared against fresh
     * discovery results in run.
     */
    private Set<String> discoveredMembers;
    /**
     * Snapshot file shared by storeSessions and restoreSessions, resolved under the JVM temp
     * directory.
     */
    private final Path sessionStorePath = Paths.get(System.getProperty("java.io.tmpdir"), "distributed-sessions");

    public SelvenoHazelcastInstanceManager(List<DiscoveryService> discoveryServices) {
        this.discoveryServices = discoveryServices;
    }

    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }

    protected void init(Config hazelcastConfig) {
        TcpIpConfig tcpIpConfig = hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig();
        if (tcpIpConfig.isEnabled()) {
            discoveredMembers = getCurrentMembers();
            // An empty discovery result leaves the members already in the configuration untouched.
            if (!discoveredMembers.isEmpty()) {
               tcpIpConfig.setMembers(new LinkedList(discoveredMembers));
            }
            logger.info("Distributed sessions: initial members {}", discoveredMembers);
            hazelcastInstance = Hazelcast.getOrCreateHazelcastInstance(hazelcastConfig);
            // Restore runs only in the TCP/IP branch, after the instance exists so its sessions
            // map can be filled.
            restoreSessions();
            // First check ten seconds after init, then ten seconds after each run finishes.
            scheduler.scheduleWithFixedDelay(this, 10, 10, TimeUnit.SECONDS);
            logger.info("Distributed sessions: a new Task initialized");
        } else {
            hazelcastInstance = Hazelcast.getOrCreateHazelcastInstance(hazelcastConfig);
            logger.warn("Distributed sessions: no Task initialized, hazelcast is not configured to use tcp/ip networking");
        }
    }

    protected void destroy() {
        logger.info("Distributed sessions: task is being destroyed");
        // Stops further periodic checks; a check already running is not interrupted.
        scheduler.shutdown();
        logger.info("Storing sessions");
        // Sessions are read from the live instance, so this must come before the instance shuts
        // down.
        storeSessions();
        logger.info("Sessions stored, shutting down");
        hazelcastInstance.shutdown();
        logger.info("Donw shutting down");
    }

    @Override
    public void run() {
        Set<String> currentMembers = getCurrentMembers();
        // When the sets differ, the new set is stored and copied into the running instance's
        // TCP/IP configuration.
        if (!CellarUtils.collectionEquals(discoveredMembers, currentMembers)) {
            logger.info("Distributed sessions: members has been changed from {} to {}", discoveredMembers, currentMembers);
            discoveredMembers = currentMembers;
            hazelcastInstance.getConfig().getNetworkConfig().getJoin().getTcpIpConfig().setMembers(new LinkedList(currentMembers));
        }
    }

    /**
     * Merges members from every service, refreshing each before asking for members, and HashSet
     * drops duplicates across services. A null or empty service list yields an empty set.
     */
    private Set<String> getCurrentMembers() {
        Set<String> discoveredMemberSet = new HashSet();
        if (discoveryServices!= null && !discoveryServices.isEmpty()) {
            for (DiscoveryService service : discoveryServices) {
                service.refresh();
                Set<String> discovered = incrementPortNumber(service.discoverMembers());
                discoveredMemberSet.addAll(discovered);
            }
        }
        return discoveredMemberSet;
    }

    private static Set<String> incrementPortNumber(Set<String> members) {
        Set<String> newMembers = new HashSet<>();
        for (String member : members) {
            String[] parts = StringUtils.split(member, ':');
            newMembers.add(parts[0] + ':' + (Integer.parseInt(parts[1]) + 1));
        }
        return newMembers;
    }

    private void storeSessions() {
        // Same map name that restoreSessions fills.
        IMap<String, MapSession> sessions = hazelcastInstance.getMap("spring:session:sessions");
        try (ObjectOutputStream oos = new ObjectOutputStream(HazelcastInstanceManager.openSessionStore(sessionStorePath))) {
            // localKeySet covers only entries owned by this member, so each member saves its own
            // share as key then session pairs.
            for (String key : sessions.localKeySet()) {
                oos.writeObject(key);
                oos.writeObject(sessions.get(key));
            }
            // Empty-string end marker; restore stops at the first blank key.
            oos.writeObject("");
        } catch (Exception e) {
            logger.error("Error when storing sessions", e);
        }
    }

    private void restoreSessions() {
        IMap<String, MapSession> sessions = hazelcastInstance.getMap("spring:session:sessions");
        // Restores only into an empty map, from an existing file whose ownership
        // HazelcastInstanceManager accepts.
        if (sessions.isEmpty() && Files.exists(sessionStorePath) && HazelcastInstanceManager.hasExpectedOwnership(sessionStorePath)) {
            logger.info("Restoring sessions");
            try (ClassLoaderAwareObjectInputStream ois = new ClassLoaderAwareObjectInputStream(Files.newInputStream(sessionStorePath.toFile().toPath(), LinkOption.NOFOLLOW_LINKS))) {
                // Reads key and session pairs until a blank key; a file without the end marker
                // ends in an exception that is logged, keeping sessions already put.
                for (String key = (String) ois.readObject(); StringUtils.isNotBlank(key); key = (String) ois.readObject()) {
                    MapSession session = (MapSession) ois.readObject();
                    sessions.put(key, session);
                }
            } catch (Exception e) {
                logger.error("Error when restoring sessions", e);
            }
            logger.info("Done restoring sessions");
        }
        // we try to clean up the file anyway
        try {
            // Runs whether or not a restore happened, so an old snapshot is not reloaded on a
            // later start.
            Files.deleteIfExists(sessionStorePath);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Resolves classes through the Hazelcast configuration's class loader first, falling back to
     * the default lookup when that loader cannot find the class.
     */
    class ClassLoaderAwareObjectInputStream extends ObjectInputStream {
        public ClassLoaderAwareObjectInputStream(InputStream in)
                throws IOException {
            super(in);
        }

        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
            try{
                return hazelcastInstance.getConfig().getClassLoader().loadClass(desc.getName());
            } catch(ClassNotFoundException e){
                return super.resolveClass(desc);
            }

        }
    }
}
