/*
 * Tests the target side of remote publishing on this JVM's own host, through two HTTP actions. The
 * prepare-replay action must reject a bad request with a named error. The replay action must apply
 * an uploaded journal log to a live site and report which compared nodes differ. The setup starts
 * the host, imports the sites gamma and delta, and finds the installed module's id and version.
 * The tests share the live workspace: after the first test gamma stays blocked. After a replay,
 * delta records its source, and the prepare checks on delta at the end of the replay test depend
 * on that.
 */
package org.selveno.modules.remotepublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.jcr.observation.Event;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.selveno.osgi.BundleUtils;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/** The target's actions, on this JVM's host as the target: the prepare handshake and the replay of a log. */
class TargetActionsTest {

    private static final String PREPARE = "/cms/render/live/en/sites/gamma.preparereplay.do";
    private static final String REPLAY = "/cms/render/live/en/sites/delta.replay.do";
    private static String module;

    @BeforeAll
    static void sites() throws Exception {
        Hosts.start();
        Hosts.site(Hosts.source, "<gamma xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'/>");
        Hosts.site(Hosts.source, "<delta xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<old jcr:primaryType='jnt:page'/></delta>");
        for (Bundle bundle : FrameworkService.getBundleContext().getBundles()) {
            if ("remotepublish".equals(BundleUtils.getModuleId(bundle))) {
                // This is built in the "id/version" form that prepare expects for the modules
                // parameter. If no bundle matches, it stays null, and if several match, the last
                // one wins.
                module = "remotepublish/" + BundleUtils.getModuleVersion(bundle);
            }
        }
    }

    private static JSONObject prepare(String... pairs) throws Exception {
        // The pairs alternate name and value, and the response body is read as one JSON object,
        // either an error with details or an empty object.
        return new JSONObject(Hosts.form(Hosts.source, PREPARE, pairs).body());
    }

    private static String live(JCRTemplateCallback callback) throws Exception {
        // This uses a system session on the live workspace. Any exception from the callback is
        // wrapped in a RepositoryException so that the lambda fits the session callback.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            try {
                return callback.run(session.getNode("/sites"));
            } catch (Exception e) {
                throw new javax.jcr.RepositoryException(e);
            }
        });
    }

    /**
     * Callbacks return a String, so a boolean or a date is passed back through String.valueOf, and
     * a write-only callback returns null.
     */
    interface JCRTemplateCallback {
        String run(JCRNodeWrapper sites) throws Exception;
    }

    @Test
    void prepareRunsTheValidators() throws Exception {
        String gamma = live(sites -> sites.getNode("gamma").getIdentifier());
        // Each call adds the parameter that the previous check asked for, so each later error
        // proves the earlier checks passed. Gamma's own identifier as the source gives
        // SELF_PUBLISH.
        assertEquals("NO_SOURCE_UUID", prepare().getString("error"));
        assertEquals("NO_MODULES", prepare("sourceUuid", "s1").getString("error"));
        assertEquals("SELF_PUBLISH", prepare("sourceUuid", gamma, "modules", module).getString("error"));
        // There is one installed module and one version that is not installed, and the details
        // list only the rejected one.
        JSONObject modules = prepare("sourceUuid", "s1", "modules", module, "modules", "remotepublish/0.0.1");
        assertEquals("INVALID_MODULES", modules.getString("error"));
        assertEquals("[\"remotepublish/0.0.1\"]", modules.getJSONArray("details").toString());
        // The known type jnt:page passes, so only foo:bar shows up in the details.
        JSONObject definitions = prepare("sourceUuid", "s1", "modules", module, "definitions", "jnt:page",
                "definitions", "foo:bar");
        assertEquals("INVALID_DEFINITIONS", definitions.getString("error"));
        assertEquals("[\"foo:bar\"]", definitions.getJSONArray("details").toString());
        // With testOnly and valid parameters, prepare answers with an empty object instead of an
        // error.
        assertEquals("{}", prepare("sourceUuid", "s1", "modules", module, "testOnly", "true").toString());

        RemotePublicationConfig config = (RemotePublicationConfig) SpringContextSingleton
                .getBeanInModulesContext("remotePublicationConfig");
        // Only an address other than loopback is allowed, so this JVM's own request is refused and
        // its client address is echoed in the details. The finally block clears the list so that
        // later requests pass.
        config.setAllowedIncomingRemotePublicationIPs(Set.of("10.0.0.7"));
        try {
            JSONObject address = prepare("sourceUuid", "s1", "modules", module);
            assertEquals("INVALID_CLIENT_IP", address.getString("error"));
            assertEquals("127.0.0.1", address.getString("details"));
        } finally {
            config.setAllowedIncomingRemotePublicationIPs(null);
        }

        live(sites -> {
            // Gamma stays blocked after this test, and the comment is set so the details show it
            // in brackets after the request path.
            sites.getNode("gamma").setProperty("j:incomingRemotePublicationBlocked", true);
            sites.getNode("gamma").setProperty("j:comment", "maintenance");
            sites.getSession().save();
            return null;
        });
        JSONObject blocked = prepare("sourceUuid", "s1", "modules", module);
        assertEquals("BLOCKED", blocked.getString("error"));
        assertTrue(blocked.getString("details").endsWith(PREPARE + " [maintenance]"), blocked.toString());
    }

    /** A log as a source writes it: the bundle, one set of entries, its end, then a compare section. */
    private static byte[] log(String hashOfB) throws Exception {
        // The try-with-resources closes the journal stream before toByteArray, so the full log is
        // in the buffer.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JournalOutputStream out = new JournalOutputStream(bytes)) {
            LogBundle bundle = new LogBundle();
            bundle.setSourceUuid("src-root");
            bundle.setSourcePath("/sites/src");
            out.writeBundleObject(bundle);
            out.writeBundleObject(new LogEntries(1000L));
            // The entries add a and b, set a property on a, move a under b, and remove old, which
            // the site import created below delta.
            out.writeEntry(entry("/sites/src/a", Event.NODE_ADDED, "u-a", "jnt:page", null));
            out.writeEntry(entry("/sites/src/b", Event.NODE_ADDED, "u-b", "jnt:page", null));
            out.writeEntry(entry("/sites/src/a/title", Event.PROPERTY_ADDED, "u-a", null, "A"));
            LogEntry move = entry("/sites/src/b/a", Event.NODE_MOVED, "u-a", null, null);
            // A move entry carries its source and destination absolute paths in its infos as well
            // as its path.
            move.setInfos(Map.of(JournalService.SRC_ABS_PATH, "/sites/src/a", JournalService.DEST_ABS_PATH,
                    "/sites/src/b/a"));
            out.writeEntry(move);
            out.writeEntry(entry("/sites/src/old", Event.NODE_REMOVED, "u-old", null, null));
            // This end timestamp is what delta later stores as lastReplay, 2000.
            out.writeBundleObject(new LogBundleEnd(2000L));
            out.writeObject(new CompareEntry());
            // Each compared node is written as uuid, path and decoded hash bytes. Only b gets the
            // real hash, so b matches. The node a is listed at its path from before the move, and
            // x was never added.
            for (String[] node : new String[][] {{"u-b", "/sites/src/b", hashOfB}, {"u-a", "/sites/src/a", ""},
                    {"u-x", "/sites/src/x", ""}}) {
                out.writeObject(node[0]);
                out.writeObject(node[1]);
                out.writeObject(Base64.getDecoder().decode(node[2]));
            }
            out.writeObject(CompareEntry.END);
        }
        return bytes.toByteArray();
    }

    private static LogEntry entry(String path, int type, String uuid, String nodeType, Object value) {
        LogEntry entry = new LogEntry(path, type);
        entry.setSourceUuid(uuid);
        entry.setNodeType(nodeType);
        entry.setValue(value);
        // Every entry is given the STRING property type, which fits the one value, "A".
        entry.setPropertyType(javax.jcr.PropertyType.STRING);
        return entry;
    }

    /**
     * The log is wrapped as a single file part named "log", with the boundary b0 that each post
     * names in its content type.
     */
    private static byte[] multipart(byte[] log) {
        String head = "--b0\r\nContent-Disposition: form-data; name=\"log\"; filename=\"r.log\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        body.writeBytes(log);
        body.writeBytes("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    @Test
    void replayAppliesMovesAndRemovalsAndComparesHashes() throws Exception {
        // The hash a source sends for b once a has moved below it: that of a page with one child a.
        @SuppressWarnings("unchecked")
        Set<String> skipped = (Set<String>) SpringContextSingleton.getBeanInModulesContext("propertiesToNotCompare");
        // The hash is built in the default workspace from a mirror /sites/b with one child a,
        // which is the shape delta/b has after the replay. It is relative to /sites and skips the
        // same properties that the comparison skips.
        String hashOfB = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            JCRNodeWrapper mirror = session.getNode("/sites").addNode("b", "jnt:page");
            mirror.addNode("a", "jnt:page");
            try {
                return Base64.getEncoder().encodeToString(RemotePublishUtils.getHash(mirror, "/sites", false, skipped));
            } catch (java.io.IOException e) {
                throw new javax.jcr.RepositoryException(e);
            }
        });
        JSONObject replayed = new JSONObject(Hosts.post(Hosts.source, REPLAY, "multipart/form-data; boundary=b0",
                multipart(log(hashOfB)), Hosts.auth).body());
        // Five entries are counted but only two nodes are added, a and b: the move and the
        // property entry are not additions.
        assertEquals(5, replayed.getInt("logEntriesCount"));
        assertEquals(2, replayed.getInt("nodesAdded"));
        assertEquals(1, replayed.getInt("nodesDeleted"));
        assertEquals("A", live(sites -> sites.getNode("delta/b/a").getProperty("title").getString()));
        // The node old was removed by the replay, and the boolean comes back through the String
        // callback.
        assertFalse(Boolean.parseBoolean(live(sites -> String.valueOf(sites.hasNode("delta/old")))));
        // The replay records the bundle's source uuid and end timestamp on the target site.
        assertEquals("src-root", live(sites -> sites.getNode("delta").getProperty("uuid").getString()));
        assertEquals(2000L, Long.parseLong(live(sites -> String.valueOf(
                sites.getNode("delta").getProperty("lastReplay").getDate().getTimeInMillis()))));
        // Only the differences are listed: b is absent because its hash matched, a gives
        // WRONG_PATH and x gives NODE_NOT_FOUND.
        Map<String, String> compare = new java.util.TreeMap<>();
        for (Object difference : replayed.getJSONArray("compare")) {
            JSONObject entry = (JSONObject) difference;
            compare.put(entry.getString("compareSourceId"), entry.getString("compareType"));
        }
        assertEquals(Map.of("u-a", "WRONG_PATH", "u-x", "NODE_NOT_FOUND"), compare);

        // The target now knows its source: another one is refused, the same one is told its last replay.
        assertEquals("INVALID_SOURCE_UUID", new JSONObject(Hosts.form(Hosts.source,
                "/cms/render/live/en/sites/delta.preparereplay.do", "sourceUuid", "other").body()).getString("error"));
        assertTrue(new JSONObject(Hosts.form(Hosts.source, "/cms/render/live/en/sites/delta.preparereplay.do",
                "sourceUuid", "src-root", "getLastReplay", "true").body()).has("lastReplay"));
    }

    @Test
    void replayIsForRootOnlyAndOffWhenDisabled() throws Exception {
        // A user other than root, with a digested password, is created in the default workspace
        // for the refusal checks.
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            session.getNode("/users").addNode("alice", "jnt:user").setProperty("j:password",
                    SelvenoUserManagerService.digest("alice1"));
            session.save();
            return null;
        });
        String alice = "Basic " + Base64.getEncoder().encodeToString("alice:alice1".getBytes(StandardCharsets.UTF_8));
        // Both the replay and the compare-job check answer 403 to a user who is not root.
        assertEquals(403, Hosts.post(Hosts.source, REPLAY, "multipart/form-data; boundary=b0", multipart(new byte[0]),
                alice).statusCode());
        assertEquals(403, Hosts.post(Hosts.source, "/cms/render/default/en/sites/delta.checkCompareJob.do", "text/xml",
                new byte[0], alice).statusCode());
        // The service instance is shared, so the finally block re-enables it, or every later
        // replay would get 503.
        RemotePublicationService.getInstance().setEnabled(false);
        try {
            assertEquals(503, Hosts.post(Hosts.source, REPLAY, "multipart/form-data; boundary=b0",
                    multipart(new byte[0]), Hosts.auth).statusCode());
        } finally {
            RemotePublicationService.getInstance().setEnabled(true);
        }
    }
}
