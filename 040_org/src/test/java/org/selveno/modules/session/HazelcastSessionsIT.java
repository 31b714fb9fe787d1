/*
 * Each test starts real host processes through HostProcess, configures them with settings(), and
 * reads the session state from publish status codes: 200 for a signed-in session, 401 otherwise.
 * The parameterized test runs once for each store value. The second test uses the hazelcast store
 * only and changes the session file's permissions between a stop and a restart.
 */
package org.selveno.modules.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Two hosts with a Hazelcast session store: a session signed in on one is the session of the other with the same
 * cookie (the first host's jvmRoute suffix and all), and it is still there after the hosts were stopped and one
 * restarted (kept in a file across the restart).
 */
class HazelcastSessionsIT {

    /**
     * Basic credentials for the root user, matching the root.password that settings() gives every
     * host.
     */
    private static final String ROOT = "Basic " + Base64.getEncoder()
            .encodeToString("root:h8-secret".getBytes(StandardCharsets.UTF_8));

    @ParameterizedTest
    @ValueSource(strings = {"hazelcast", "hazelcast-spring"})
    void sessionCrossesHostsAndSurvivesRestart(String store) throws Exception {
        // Port pairs are used because each host's cluster member also takes the port above its
        // own.
        int portA = HostProcess.freePortPair();
        int portB = HostProcess.freePortPair();
        // Both hosts get the same member list, and bindPort picks which of the two ports each host
        // binds; node "a" gets the jvmRoute "a-route".
        HostProcess a = new HostProcess(settings(store, "a", portA, portB, portA));
        HostProcess b = new HostProcess(settings(store, "b", portA, portB, portB));
        a.start();
        b.start();
        String cookie;
        try {
            HttpResponse<String> signedIn = a.publish(ROOT, null);
            assertEquals(200, signedIn.statusCode());
            // Keeps only the name=value part of the first Set-Cookie, dropping attributes such as
            // Path, so it can be sent back as a Cookie header.
            cookie = signedIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            // The ".a-route" ending is host a's jvmRoute, appended to the session id in the
            // cookie.
            assertTrue(cookie.startsWith("DISTRIBUTED_JSESSIONID=") && cookie.endsWith(".a-route"), cookie);

            // Host b accepts a cookie that ends in host a's route, while a request with no cookie
            // is a guest, so the 200 can only come from the shared session.
            assertEquals(200, b.publish(null, cookie).statusCode());
            assertEquals(401, b.publish(null, null).statusCode());
        } finally {
            b.stop();
            a.stop();
        }
        // Only host a comes back, and b is stopped too, so the session can only come from what was
        // kept across the stop.
        a.start();
        try {
            assertEquals(200, a.publish(null, cookie).statusCode());
        } finally {
            a.stop();
        }
    }

    /** The OSGi variant reads back no session file that others could have written. */
    @Test
    void sessionFileWritableByOthersIsIgnored() throws Exception {
        int port = HostProcess.freePortPair();
        // The same port for both members and the bind makes a one-member cluster.
        HostProcess host = new HostProcess(settings("hazelcast", "a", port, port, port)).start();
        String cookie;
        try {
            cookie = host.publish(ROOT, null).headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        } finally {
            host.stop();
        }
        // tmp is the host's java.io.tmpdir, so the session file is written inside it.
        Path file = host.tmp.resolve("distributed-sessions");
        // "rw-rw-r--" makes the file writable by its group.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-r--"));
        host.start();
        try {
            // The restarted host neither restores the session from that file nor keeps the file.
            assertEquals(401, host.publish(null, cookie).statusCode());
            assertFalse(Files.exists(file));
        } finally {
            host.stop();
        }
    }

    private static Map<String, String> settings(String store, String node, int portA, int portB, int bindPort) {
        Map<String, String> settings = new HashMap<>();
        settings.put("root.password", "h8-secret");
        settings.put("selveno.session.store", store);
        settings.put("selveno.session.jvmRoute", node + "-route");
        // The cluster is active only for "hazelcast", so "hazelcast-spring" runs with the cluster
        // off.
        settings.put("cluster.activated", String.valueOf("hazelcast".equals(store)));
        settings.put("cluster.node.serverId", node);
        settings.put("cluster.hazelcast.bindPort", String.valueOf(bindPort));
        settings.put("cluster.hazelcast.members", "127.0.0.1:" + portA + ",127.0.0.1:" + portB);
        return settings;
    }
}
