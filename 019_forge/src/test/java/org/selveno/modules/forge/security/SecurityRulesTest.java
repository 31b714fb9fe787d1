/*
 * Unit tests that call the static rule methods of the store's security classes directly, with no
 * repository. They cover ownership decided from ACL entries, the parsing of coordinates written as
 * group:component@version, which JCR events call for a lock sync of a site, and archive signature
 * checks on uploads.
 */
package org.selveno.modules.forge.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import javax.jcr.observation.Event;

import org.junit.jupiter.api.Test;
import org.selveno.modules.forge.actions.ArtifactUploadGuard;

/** The rules the store's security jobs rest on: ownership, fixed-in coordinates, lock triggers, artifact checks. */
class SecurityRulesTest {

    @Test
    void theFirstOwnerEntryOfTheUserDecidesOwnership() {
        // ACL rows hold path, type and role; a user's rows are looked up under the key u: followed
        // by the name.
        String[] deny = {"/sites/s/m", "DENY", "owner"};
        String[] grant = {"/sites/s", "GRANT", "owner"};
        // An editor row ahead of the owner grant does not stop alice from being an owner.
        assertTrue(SecurityFlagInterceptor.isOwner(Map.of("u:alice", List.of(new String[] {"/x", "GRANT", "editor"},
                grant)), "alice"));
        // With the deny listed first, alice is not an owner even though a grant follows.
        assertFalse(SecurityFlagInterceptor.isOwner(Map.of("u:alice", List.of(deny, grant)), "alice"));
        assertFalse(SecurityFlagInterceptor.isOwner(Map.of("u:alice", List.<String[]>of(grant)), "bob"));
        // A null entry map gives false rather than an exception.
        assertFalse(SecurityFlagInterceptor.isOwner(null, "alice"));
    }

    @Test
    void fixedInEntriesFollowTheCoordinateFormat() {
        // Surrounding spaces are trimmed before parsing.
        FixedInEntry entry = FixedInEntry.parse(" org.example:weather@1.0.1 ").orElseThrow();
        assertEquals("org.example", entry.getGroupId());
        assertEquals("weather", entry.getComponent());
        assertEquals("1.0.1", entry.getVersion());
        // The group is optional: without one, getGroupId returns null.
        assertNull(FixedInEntry.parse("radar@0.2").orElseThrow().getGroupId());
        // Each of these, null included, must parse to an empty Optional rather than throw.
        for (String invalid : new String[] {"weather", "weather@v1", "org..example:weather@1", "weather@1234567890.1",
                "weather@1." + "1".repeat(63), null}) {
            assertTrue(FixedInEntry.parse(invalid).isEmpty(), invalid);
        }
        // A ten-digit run after a hyphen is accepted, unlike the ten-digit first version part
        // above.
        assertTrue(FixedInEntry.parse("weather@1.2-1234567890").isPresent());
    }

    @Test
    void onlyAclChangesAndNewAdvisoriesFoldersCallForASync() {
        // Any ACL change under the site root, and a removal of the advisories folder's ACL, call
        // for a sync of site s.
        assertEquals("s", AdvisoriesLockListener.siteKeyToSync(Event.PROPERTY_CHANGED, "/sites/s/j:acl/GRANT_u_a/j:roles"));
        assertEquals("s", AdvisoriesLockListener.siteKeyToSync(Event.NODE_REMOVED,
                "/sites/s/contents/security-advisories/j:acl"));
        assertEquals("s", AdvisoriesLockListener.siteKeyToSync(Event.NODE_ADDED, "/sites/s/contents/security-advisories"));
        // Removing the folder itself, adding a node below it, or an ACL elsewhere in the site
        // gives null.
        assertNull(AdvisoriesLockListener.siteKeyToSync(Event.NODE_REMOVED, "/sites/s/contents/security-advisories"));
        assertNull(AdvisoriesLockListener.siteKeyToSync(Event.NODE_ADDED, "/sites/s/contents/security-advisories/a"));
        assertNull(AdvisoriesLockListener.siteKeyToSync(Event.NODE_ADDED, "/sites/s/home/j:acl"));
    }

    @Test
    void artifactsMustStartWithTheSignatureOfTheirExtension() throws Exception {
        assertTrue(ArtifactUploadGuard.hasArchiveSignature(new ByteArrayInputStream(new byte[] {0x1F, (byte) 0x8B, 8}),
                "tgz"));
        // The first two bytes of what ForgeIT uploads as real.jar are refused on their own, and an
        // empty stream fails for zip.
        assertFalse(ArtifactUploadGuard.hasArchiveSignature(new ByteArrayInputStream(new byte[] {0x50, 0x4B}), "jar"));
        assertFalse(ArtifactUploadGuard.hasArchiveSignature(new ByteArrayInputStream(new byte[0]), "zip"));
        // Extensions are matched case-sensitively: JAR is unknown and throws, which the MIME
        // listener treats as not an artifact.
        assertThrows(IllegalArgumentException.class, () -> ArtifactUploadGuard.contentType("JAR"));
    }
}
