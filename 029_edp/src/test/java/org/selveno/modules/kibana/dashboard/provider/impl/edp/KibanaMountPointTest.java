/*
 * Saves a mount point with only a URL set, reads the node at /mounts/kibana back in a system
 * session, then saves the read object again and checks that the same node is updated. The username
 * and password asserted after the first save were never set here, so they come from the mount
 * point's defaults or its saver.
 */
package org.selveno.modules.kibana.dashboard.provider.impl.edp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;

class KibanaMountPointTest {

    /**
     * Builds a new object from the stored node, so assertions see persisted values rather than the
     * object that was saved.
     */
    private static KibanaMountPoint read() throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(
                session -> new KibanaMountPoint(session.getNode("/mounts/kibana")));
    }

    @Test
    void mountPointIsStoredUnderMountsAndUpdatedInPlace() throws Exception {
        // Called only to start the shared host; the return value is unused.
        SelvenoHost.shared();
        KibanaMountPoint mountPoint = new KibanaMountPoint();
        mountPoint.setUrl("http://127.0.0.1:5601");
        KibanaMountPoint.getOrCreateMountPoint(mountPoint);

        KibanaMountPoint stored = read();
        assertEquals("kibana", stored.getSystemname());
        assertEquals("http://127.0.0.1:5601", stored.getUrl());
        assertEquals("elastic", stored.getUsername());
        assertEquals("password", stored.getPassword());
        assertNotNull(stored.getId());

        stored.setUrl("http://127.0.0.1:5602");
        stored.setPassword("changed");
        KibanaMountPoint.getOrCreateMountPoint(stored);
        KibanaMountPoint updated = read();
        // An unchanged id shows the second save reused the node instead of making another.
        assertEquals(stored.getId(), updated.getId());
        assertEquals("http://127.0.0.1:5602", updated.getUrl());
        assertEquals("changed", updated.getPassword());
    }
}
