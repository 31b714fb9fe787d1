/*
 * start() launches a redis-server process without persistence, sets the store and cluster system
 * properties, and only then calls SelvenoHost.shared() for the host's port. The first test signs
 * in over HTTP and checks the session cookie's name. The second uses the sessionRepository bean
 * from the modules context directly. The third gets the Hazelcast manager as an OSGi service and
 * reads its status.
 */
package org.selveno.modules.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.selveno.host.SelvenoHost;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.usermanager.SelvenoUser;
import org.springframework.session.ExpiringSession;
import org.springframework.session.SessionRepository;

/**
 * One host in cluster mode with the Redis session store, on Debian's redis-server started here: the licence check
 * refuses distributed sessions, so the container keeps them; the Redis storage is tried behind the check; the
 * cluster status of the OSGi variant's instance.
 */
class SessionStoresIT {

    private static Process redis;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Any free port, so the test does not depend on a default Redis port.
        int redisPort = HostProcess.freePort();
        // An empty --save and --appendonly no turn off persistence, so no Redis data outlives the
        // run.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A pair, because the member also uses the port above its own.
        int clusterPort = HostProcess.freePortPair();
        System.setProperty("selveno.session.store", "redis");
        System.setProperty("redis.port", String.valueOf(redisPort));
        System.setProperty("cluster.activated", "true");
        System.setProperty("cluster.node.serverId", "stores");
        System.setProperty("cluster.hazelcast.bindPort", String.valueOf(clusterPort));
        // The member list holds only this host, which makes a one-node cluster and explains the
        // counts of 1 below.
        System.setProperty("cluster.hazelcast.members", "127.0.0.1:" + clusterPort);
        // The properties above are set before this call, which is when the shared host is
        // obtained.
        port = SelvenoHost.shared().getPort();
    }

    @AfterAll
    static void stop() {
        // Only Redis is stopped here; the shared host is left running.
        redis.destroy();
    }

    @Test
    void redisSessionsAreRefusedByTheLicence() throws Exception {
        // The password is read from the host's settings instead of being fixed in the test.
        String root = "Basic " + Base64.getEncoder().encodeToString(("root:" + SelvenoHost.shared()
                .getSetting("root.password")).getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> signedIn = HostProcess.publish(port, root, null);
        assertEquals(200, signedIn.statusCode());
        // A plain JSESSIONID cookie, not DISTRIBUTED_JSESSIONID, shows that the container kept the
        // session.
        assertTrue(signedIn.headers().firstValue("Set-Cookie").orElseThrow().startsWith("JSESSIONID="));
    }

    @Test
    @SuppressWarnings("unchecked")
    void redisRepositoryFindsSessionsWhateverTheirSuffix() {
        // Looked up by bean name; the cast is unchecked, hence the suppression.
        SessionRepository<ExpiringSession> repository = (SessionRepository<ExpiringSession>) SpringContextSingleton
                .getBeanInModulesContext("sessionRepository");
        ExpiringSession session = repository.createSession();
        session.setAttribute("org.selveno.usermanager.user", new SelvenoUser("alice"));
        repository.save(session);

        // Found with or without the ".node1" suffix, while an unknown id that has the suffix still
        // yields null.
        ExpiringSession found = repository.getSession(session.getId() + ".node1");
        assertEquals("alice", found.<SelvenoUser>getAttribute("org.selveno.usermanager.user").getName());
        assertEquals(session.getId(), repository.getSession(session.getId()).getId());
        assertNull(repository.getSession("unknown.node1"));
    }

    @Test
    void clusterStatusCountsTheRunningMembers() {
        // The bundle that holds the manager class supplies the context for the service lookup.
        BundleContext bundleContext = FrameworkUtil.getBundle(HazelcastInstanceManager.class).getBundleContext();
        DistributedSessionsStatus status = bundleContext.getService(bundleContext
                .getServiceReference(HazelcastInstanceManager.class)).getStatus();
        // With a single member, both the Hazelcast and the Cellar node counts are 1.
        assertEquals(1, status.getHazelcastClusterNodesCount());
        assertEquals(1, status.getCellarClusterNodesCount());
        assertTrue(status.isHazelcastRunning());
    }
}
