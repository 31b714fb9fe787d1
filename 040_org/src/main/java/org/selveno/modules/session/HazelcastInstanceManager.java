/*
 * Creates and owns the Hazelcast instance that holds the distributed sessions. It builds the
 * configuration from an XML file, copying a bundled default into place if needed, and listens on
 * the Cellar bind port plus one. Activation sets a class loader and a MapSession serializer. When
 * TCP/IP join is enabled, it seeds the member list from Karaf Cellar discovery services (each port
 * raised by one), restores sessions saved at the last shutdown, and schedules run every 10 seconds
 * to refresh that list. Deactivation stops the schedule, writes this member's sessions to a
 * temporary file and shuts the instance down. A bundle listener flushes the class loader cache on
 * every bundle event.
 */
package org.selveno.modules.session;

import com.hazelcast.config.Config;
import com.hazelcast.config.MaxSizeConfig;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.discovery.DiscoveryService;
import org.apache.karaf.cellar.core.utils.CellarUtils;
import org.selveno.modules.session.hazelcast.ClassLoaderAwareObjectInputStream;
import org.selveno.modules.session.hazelcast.ClassLoaderAwareSerializer;
import org.selveno.modules.session.hazelcast.ClassLoaderUtil;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.ClassLoaderUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.session.MapSession;

/**
 *
 * Class to handle hazelcast instance configuration
 *
 */
@Component(service = HazelcastInstanceManager.class, immediate = true)
public class HazelcastInstanceManager implements Runnable {
    /**
     * Written in place of a session that failed to serialize, so the file keeps alternating key
     * and value; restoreSessions skips it.
     */
    private static final String IGNORED_SESSION_MARKER = "ignored_session_marker";
    private static final Logger logger = LoggerFactory.getLogger(HazelcastInstanceManager.class);
    /**
     * A copy-on-write list, because dynamic bind and unbind calls can happen while the scheduler
     * thread iterates the list in getCurrentMembers.
     */
    private final List<DiscoveryService> discoveryServices = new CopyOnWriteArrayList<>();
    /**
     * A single thread, so runs of this task never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final BundleListener flushClassLoaderCacheBundleListener = event -> ClassLoaderUtil.flushCache();
    /**
     * Created in init before buildConfig, which passes it to the Hazelcast config; it is also used
     * to read back the session store, and is cleared on destroy.
     */
    private ClassLoader classLoader;
    private HazelcastInstance hazelcastInstance;
    /**
     * Last member set given to the TCP/IP join; it stays null when TCP/IP join is disabled, in
     * which case run is never scheduled.
     */
    private Set<String> discoveredMembers;
    private ClusterManager clusterManager;
    private DistributedSessionConf distributedSessionConf;
    /**
     * Store file for sessions between a shutdown and the next start, resolved under the JVM
     * temporary directory.
     */
    private final Path sessionStorePath = Paths.get(System.getProperty("java.io.tmpdir"), "distributed-sessions");

    @Reference(service = DiscoveryService.class, policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MULTIPLE, policyOption = ReferencePolicyOption.GREEDY, unbind = "removeDiscoveryService")
    public void addDiscoveryService(DiscoveryService discoveryService) {
        discoveryServices.add(discoveryService);
    }

    public void removeDiscoveryService(DiscoveryService discoveryService) {
        discoveryServices.remove(discoveryService);
    }

    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }

    @Reference
    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Reference(cardinality = ReferenceCardinality.MANDATORY, service = DistributedSessionConf.class)
    public void setDistributedSessionConf(DistributedSessionConf distributedSessionConf) {
        this.distributedSessionConf = distributedSessionConf;
    }

    @Activate
    protected void init(BundleContext bundleContext) throws FileNotFoundException {
        // Must exist before buildConfig, which gives it to the config, and before restoreSessions,
        // which reads objects with it.
        classLoader = new ClassLoaderUtils.CoreAndModulesClassLoader(ClassLoaderUtils.CoreAndModulesClassLoader.class.getClassLoader());
        ClassLoaderUtil.flushCache();
        Config hazelcastConfig = buildConfig(bundleContext);
        TcpIpConfig tcpIpConfig = hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig();
        if (tcpIpConfig.isEnabled()) {
            // Use the members found by the discovery services for the tcp/ip join
            discoveredMembers = getCurrentMembers();
            // An empty discovery result keeps whatever member list the XML file defines.
            if (!discoveredMembers.isEmpty()) {
                tcpIpConfig.setMembers(new LinkedList<>(discoveredMembers));
            }
            logger.info("Distributed sessions: initial members {}", discoveredMembers);
            // The instance has to exist before restoreSessions, which reads and fills its session
            // map.
            hazelcastInstance = Hazelcast.getOrCreateHazelcastInstance(hazelcastConfig);
            restoreSessions();
            // First refresh runs 10 seconds after activation, then 10 seconds after each run
            // finishes.
            scheduler.scheduleWithFixedDelay(this, 10, 10, TimeUnit.SECONDS);
            logger.info("Distributed sessions: a new Task initialized");
        } else {
            hazelcastInstance = Hazelcast.getOrCreateHazelcastInstance(hazelcastConfig);
            logger.warn("Distributed sessions: no Task initialized, hazelcast is not configured to use tcp/ip networking");
        }
        bundleContext.addBundleListener(flushClassLoaderCacheBundleListener);
        logger.info("Distributed sessions: registered classloader cache flush listener");
    }

    @Deactivate
    protected void destroy(BundleContext bundleContext) {
        logger.info("Distributed sessions: task is being destroyed");
        // Stops scheduling new refreshes; storeSessions below still needs the instance running, so
        // it must run before the shutdown.
        scheduler.shutdown();
        storeSessions();
        bundleContext.removeBundleListener(flushClassLoaderCacheBundleListener);
        hazelcastInstance.shutdown();
        logger.info("Distributed sessions: done shutting down");
        ClassLoaderUtil.flushCache();
        classLoader = null;
    }

    private Config buildConfig(BundleContext bundleContext) throws FileNotFoundException {
        // The default file is copied only when this path is missing, so an existing file is never
        // overwritten. If the copy fails, the XML builder below throws FileNotFoundException and
        // activation fails.
        final Path path = Paths.get(SettingsBean.getInstance().getSelvenoVarDiskPath(), "karaf", "etc", "hazelcast-ds.xml");
        if (!path.toFile().exists()) {
            try (InputStream is = bundleContext.getBundle().getResource("META-INF/configurations/hazelcast-ds.xml").openStream()) {
                Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                logger.error("Cannot copy configuration file", e);
            }
        }
        // Set before the XML is parsed so the file can refer to it; a Cellar bind port of 5701
        // gives 5702. If cluster.hazelcast.bindPort is unset, parseInt throws.
        System.setProperty("cluster.hazelcastds.bindPort", Integer.toString(Integer.parseInt(System.getProperty("cluster.hazelcast.bindPort")) + 1));
        Config config = new XmlConfigBuilder(path.toFile().getPath()).build();
        SerializerConfig serializerConfig = new SerializerConfig().setImplementation(new ClassLoaderAwareSerializer()).setTypeClass(MapSession.class);
        config.getSerializationConfig().addSerializerConfig(serializerConfig);
        config.setClassLoader(classLoader);
        // Caps the default map at the configured share of used heap, 20 percent unless set
        // otherwise.
        config.getMapConfig("default").setMaxSizeConfig(new MaxSizeConfig(distributedSessionConf.getMaxUsedHeapPercentage(), MaxSizeConfig.MaxSizePolicy.USED_HEAP_PERCENTAGE));
        // The name includes the server id, so getOrCreateHazelcastInstance reuses an instance of
        // that name already in this JVM.
        config.setInstanceName("distributed-sessions-" + System.getProperty("cluster.node.serverId"));
        return config;
    }

    @Override
    public void run() {
        final Set<String> currentMembers = getCurrentMembers();
        // The join configuration is only rewritten when the discovered set has actually changed.
        if (!CellarUtils.collectionEquals(discoveredMembers, currentMembers)) {
            logger.info("Distributed sessions: members has been changed from {} to {}", discoveredMembers, currentMembers);
            discoveredMembers = currentMembers;
            hazelcastInstance.getConfig().getNetworkConfig().getJoin().getTcpIpConfig().setMembers(new LinkedList<>(currentMembers));
        }
    }

    /**
     * Get the distributed session status
     * 
     * @return status of the instance
     */
    public DistributedSessionsStatus getStatus() {
        // Three live reads taken at call time, with no caching.
        final int hazelcastClusterNodesCount = hazelcastInstance.getCluster().getMembers().size();
        final int cellarClusterNodesCount = clusterManager.listNodes().size();
        final boolean hazelcastRunning = hazelcastInstance.getLifecycleService().isRunning();

        return new DistributedSessionsStatus(hazelcastClusterNodesCount,
                cellarClusterNodesCount,
                hazelcastRunning);
    }

    /**
     * Refreshes each bound discovery service and returns the union of their members with ports
     * raised by one; the result is empty, never null, when no service is bound.
     */
    private Set<String> getCurrentMembers() {
        final Set<String> discoveredMemberSet = new HashSet<>();
        if (discoveryServices != null && !discoveryServices.isEmpty()) {
            for (DiscoveryService service : discoveryServices) {
                service.refresh();
                final Set<String> discovered = incrementPortNumber(service.discoverMembers());
                discoveredMemberSet.addAll(discovered);
            }
        }
        return discoveredMemberSet;
    }

    private static Set<String> incrementPortNumber(Set<String> members) {
        final Set<String> newMembers =  new HashSet<>();
        for(String member : members) {
            // Each entry must be host:port; an entry without a port makes parts[1] throw, and a
            // non-numeric port makes parseInt throw. For example, node1:5701 becomes node1:5702.
            String[] parts = StringUtils.split(member, ':');

            newMembers.add(parts[0] + ":" + (Integer.parseInt(parts[1]) + 1));
        }
        return newMembers;
    }

    /**
     * Writes a stream of key and session pairs for the keys this member owns locally, then a final
     * empty-string key. A session that fails to serialize is counted as failed and replaced by the
     * marker. Any other error stops writing and is logged.
     */
    private void storeSessions() {
        logger.info("Distributed sessions: storing sessions");
        int counter = 0;
        int failed = 0;
        IMap<String, MapSession> sessions = hazelcastInstance.getMap(DistributedSessionConf.DEFAULT_SESSION_MAP_NAME);
        try (ObjectOutputStream oos = new ObjectOutputStream(openSessionStore(sessionStorePath))) {
            for (String key : sessions.localKeySet()) {
                oos.writeObject(key);
                try {
                    oos.writeObject(sessions.get(key));
                    counter++;
                } catch (Exception e) {
                    failed++;
                    // to keep the file coherent
                    oos.writeObject(IGNORED_SESSION_MARKER);
                }
            }
            // End marker: the restore loop stops at the first blank key.
            oos.writeObject("");
        } catch (Exception e) {
            logger.error("Distributed sessions: Error when storing sessions", e);
        }
        if (failed > 0) {
            logger.warn("Distributed sessions: Failed to store {} sessions, due to serialization issue and probably missing classes.", failed);
        }
        logger.info("Distributed sessions: Done storing {} sessions", counter);
    }

    private void restoreSessions() {
        IMap<String, MapSession> sessions = hazelcastInstance.getMap(DistributedSessionConf.DEFAULT_SESSION_MAP_NAME);
        // Sessions are restored only into an empty map, from an existing store file that passes
        // the ownership check; otherwise the file is just deleted.
        if (sessions.isEmpty() && Files.exists(sessionStorePath) && hasExpectedOwnership(sessionStorePath)) {
            logger.info("Distributed sessions: Restoring sessions");
            int counter = 0;
            try (ObjectInputStream ois = new ClassLoaderAwareObjectInputStream(classLoader, Files.newInputStream(sessionStorePath.toFile().toPath(), LinkOption.NOFOLLOW_LINKS))) {
                // Reads keys until the blank end marker, each followed by its session object or
                // the marker.
                for (String key = (String) ois.readObject(); StringUtils.isNotBlank(key); key = (String) ois.readObject()) {
                    final Object o = ois.readObject();
                    if (!IGNORED_SESSION_MARKER.equals(o)) {
                        MapSession session = (MapSession) o;
                        sessions.put(key, session);
                        counter++;
                    }
                }
            } catch (Exception e) {
                logger.error("Distributed sessions: Error when restoring sessions", e);
            }
            logger.info("Distributed sessions: Done restoring {} sessions", counter);
        }
        try {
            // Runs whether or not a restore happened, so a store file is read at most once.
            Files.deleteIfExists(sessionStorePath);
        } catch (IOException e) {
            // ignore
        }
    }

    private static boolean isPosix(Path path) {
        return path.getFileSystem().supportedFileAttributeViews().contains("posix");
    }

    /**
     * Deletes any old file first. On POSIX file systems it creates the file readable and writable
     * by the owner only, then opens it without following symbolic links. Elsewhere it opens with
     * CREATE_NEW.
     */
    public static OutputStream openSessionStore(Path sessionStorePath) throws IOException {
        Files.deleteIfExists(sessionStorePath);
        if (isPosix(sessionStorePath)) {
            Files.createFile(sessionStorePath, PosixFilePermissions.asFileAttribute(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
            return Files.newOutputStream(sessionStorePath, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        }
        return Files.newOutputStream(sessionStorePath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    /**
     * Returns true on non-POSIX file systems. Otherwise the path must be a regular file owned by
     * the user in user.name, with neither group nor other write permission. Any failure to read
     * the attributes returns false.
     */
    public static boolean hasExpectedOwnership(Path path) {
        if (!isPosix(path)) {
            return true;
        }
        try {
            PosixFileAttributes attrs = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            UserPrincipal currentUser = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name"));
            Set<PosixFilePermission> permissions = attrs.permissions();
            boolean expected = attrs.isRegularFile() && attrs.owner().equals(currentUser)
                    && !permissions.contains(PosixFilePermission.GROUP_WRITE) && !permissions.contains(PosixFilePermission.OTHERS_WRITE);
            if (!expected) {
                logger.warn("Distributed sessions: Ignoring session store {} with unexpected owner or permissions", path);
            }
            return expected;
        } catch (IOException e) {
            logger.warn("Distributed sessions: Cannot read attributes of session store {}", path, e);
            return false;
        }
    }
}
