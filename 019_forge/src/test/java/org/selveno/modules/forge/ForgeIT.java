/*
 * Integration tests against the shared host, over HTTP and through system JCR sessions. host()
 * imports four users and the example store site, then publishes it; each test drives the host as
 * one of those users and reads back repository state. send authenticates with Basic credentials
 * built from the user name, read and is run a node check in a system session of a chosen
 * workspace, and await polls for results written asynchronously. All tests share the one imported
 * site, so flags and removed grants left by one test stay visible to tests run after it.
 */
package org.selveno.modules.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jcr.RepositoryException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.forge.security.SecurityFeed;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/** The store's jobs on the host, with the example store imported and published. */
class ForgeIT {

    /**
     * One client is reused by every request, including the raw uploads.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String REPOSITORY = "/sites/store/contents/modules-repository";
    private static final String ADVISORIES = "/sites/store/contents/security-advisories";
    /**
     * Set in host() before any test runs; every URL is built on it.
     */
    private static String base;

    @BeforeAll
    static void host() throws Exception {
        base = "http://127.0.0.1:" + SelvenoHost.shared().getPort();
        // Each password is the user name followed by 1234, the same pattern send uses when
        // authenticating as that user.
        for (String user : List.of("alice", "bob", "dave", "mod")) {
            send("root", "POST", "/cms/render/default/en/users.import.do", "<" + user
                    + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                    + " jcr:primaryType='jnt:user' j:password='"
                    + SelvenoUserManagerService.digest(user + "1234") + "'/>", 200);
        }
        // Resolved against the working directory, so the tests must run from the folder that holds
        // example/store.xml.
        send("root", "POST", "/cms/render/default/en/sites.import.do",
                Files.readString(Path.of("example/store.xml")), 200);
        // Publishing copies the site into the live workspace, which several tests read.
        send("root", "POST", "/cms/render/default/en/sites/store.publish.do", "", 200);
    }

    private static HttpResponse<String> send(String user, String method, String path, String body, int status)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        // A null user sends no Authorization header, so the request runs as a guest.
        if (user != null) {
            // Root's password comes from the host setting; every other user follows the pattern
            // used at import.
            String password = "root".equals(user) ? SelvenoHost.shared().getSetting("root.password") : user + "1234";
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The response body is the assertion message, so a wrong status shows the server's answer.
        assertEquals(status, response.statusCode(), response.body());
        return response;
    }

    /** Sets a property of a node of the edit workspace by GraphQL; answers the errors' messages. */
    private static String setProperty(String user, String path, String property, String value) throws Exception {
        // A null value turns the mutation into a delete of the property.
        String write = value == null ? "delete" : "setValue(value: " + JSONObject.quote(value) + ")";
        // JSONObject.quote escapes path, name and value so quotes in them still give a valid query
        // string.
        String query = "mutation { jcr { mutateNode(pathOrId: " + JSONObject.quote(path) + ") { mutateProperty(name: "
                + JSONObject.quote(property) + ") { " + write + " } } } }";
        JSONObject answer = new JSONObject(send(user, "POST", "/modules/graphql",
                new JSONObject().put("query", query).toString(), 200).body());
        // A refused mutation still answers 200; only the first error's message is returned, and
        // null means no error was reported.
        return answer.has("errors") ? answer.getJSONArray("errors").getJSONObject(0).getString("message") : null;
    }

    private static <T> T read(String workspace, String path, JCRCheck<T> check) throws Exception {
        // Runs in a system session, so the check sees the node whatever the test users' ACLs
        // allow.
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, workspace, null,
                session -> check.apply(session.getNode(path)));
    }

    private static boolean is(String workspace, String path, JCRCheck<Boolean> check) throws Exception {
        return read(workspace, path, check);
    }

    /**
     * Unlike java.util.function.Function, apply may throw RepositoryException, which the node
     * accessors declare.
     */
    private interface JCRCheck<T> {
        T apply(JCRNodeWrapper node) throws RepositoryException;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times with 100 ms pauses, about 10 seconds, and stops as soon as the
        // condition holds.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        // Evaluated once more so that a timeout fails the test on the final state.
        assertTrue(condition.call());
    }

    @Test
    void draftFileIsHiddenFromGuestsUntilPublished() throws Exception {
        String file = "/files/default" + REPOSITORY + "/weather/v2-0-0/weather-2.0.0.jar";
        // The draft v2-0-0 jar is hidden from guests but served to alice, while the published
        // v1-0-0 jar is public.
        send(null, "GET", file, "", 404);
        send("alice", "GET", file, "", 200);
        send(null, "GET", "/files/default" + REPOSITORY + "/weather/v1-0-0/weather-1.0.0.jar", "", 200);

        // Setting published to true through GraphQL is enough to expose the same file to guests.
        assertEquals(null, setProperty("alice", REPOSITORY + "/weather/v2-0-0", "published", "true"));
        send(null, "GET", file, "", 200);
    }

    @Test
    void draftModuleIsNotFoundInLive() throws Exception {
        // radar renders in the default workspace but is not found in live, while weather renders
        // in live.
        send(null, "GET", "/cms/render/live/en" + REPOSITORY + "/radar.html", "", 404);
        send(null, "GET", "/cms/render/live/en" + REPOSITORY + "/weather.html", "", 200);
        send(null, "GET", "/cms/render/default/en" + REPOSITORY + "/radar.html", "", 200);
    }

    @Test
    void onlyOwnerOrModeratorFlagsAVersionAndTheFlagIsStamped() throws Exception {
        String version = REPOSITORY + "/weather/v2-0-0";
        // bob and a guest get the same refusal, and the node is left without the property.
        assertTrue(setProperty("bob", version, "securityFix", "true").contains("Only the owner"));
        assertTrue(setProperty(null, version, "securityFix", "true").contains("Only the owner"));
        assertFalse(is("default", version, node -> node.hasProperty("securityFix")));

        assertEquals(null, setProperty("alice", version, "securityFix", "true"));
        assertEquals(null, setProperty("mod", version, "securitySeverity", "high"));
        // mod wrote last, so the stamp names mod as the flagger.
        assertEquals("mod", read("default", version, node -> node.getPropertyAsString("securityFlaggedBy")));
        assertTrue(is("default", version, node -> node.hasProperty("securityFlaggedDate")));

        // A stamp takes the caller whatever is sent, and is never removed by a user.
        assertEquals(null, setProperty("alice", version, "securityFlaggedBy", "someone else"));
        // The sent value is replaced by the caller, alice, rather than stored as given.
        assertEquals("alice", read("default", version, node -> node.getPropertyAsString("securityFlaggedBy")));
        // Deleting the date stamp is refused with the same message, even for the owner.
        assertTrue(setProperty("alice", version, "securityFlaggedDate", null).contains("Only the owner"));
    }

    @Test
    void storeDevelopersAreDeniedOnTheAdvisoriesInBothWorkspaces() throws Exception {
        for (String workspace : List.of("default", "live")) {
            // Denials are written asynchronously, so this waits for a row on the folder itself
            // whose type is DENY; rows hold the path at index 0 and the type at index 1.
            await(() -> read(workspace, ADVISORIES, node -> node.getAclEntries().get("u:dave").stream()
                    .anyMatch(row -> ADVISORIES.equals(row[0]) && "DENY".equals(row[1]))));
        }
        JCRSessionFactory sessions = JCRSessionFactory.getInstance();
        // Runs as dave through user sessions, so permissions are evaluated instead of bypassed as
        // in the system sessions of read.
        sessions.setCurrentUser(new SelvenoUser("dave"));
        try {
            // dave keeps write on the repository folder, so his denial covers only the advisories.
            assertFalse(sessions.getCurrentUserSession("live").getNode(ADVISORIES).hasPermission("jcr:write"));
            assertTrue(sessions.getCurrentUserSession("live").getNode(REPOSITORY).hasPermission("jcr:write"));
        } finally {
            // Closes dave's sessions so they are not reused by later checks.
            sessions.closeAllSessions();
        }

        // Dropping dave's grant on the site in both workspaces releases his denial on the folder.
        for (String workspace : List.of("live", "default")) {
            JCRTemplate.getInstance().doExecuteWithSystemSession(null, workspace, session -> {
                // Removing the grant node in both workspaces is what the next loop expects to
                // release dave's denial.
                session.getNode("/sites/store/j:acl/GRANT_u_dave").remove();
                session.save();
                return null;
            });
        }
        for (String workspace : List.of("default", "live")) {
            await(() -> is(workspace, ADVISORIES, node -> !node.getAclEntries().containsKey("u:dave")));
        }
        // bob's grant was not touched, so his denial on the folder must remain.
        assertTrue(is("default", ADVISORIES, node -> node.getAclEntries().get("u:bob").stream()
                .anyMatch(row -> "DENY".equals(row[1]))));
    }

    @Test
    void storeAdministratorsMayPublish() throws Exception {
        // j:permissionNames is read as one space-separated string.
        assertTrue(is("default", "/roles/store-administrator",
                node -> List.of(node.getPropertyAsString("j:permissionNames").split(" ")).contains("publish")));
    }

    @Test
    void securityFeedListsThePublishedAdvisoriesAndFlaggedVersions() throws Exception {
        // Flags the published v1-0-0 as critical so it appears in the feed's flaggedVersions.
        assertEquals(null, setProperty("mod", REPOSITORY + "/weather/v1-0-0", "securityFix", "true"));
        assertEquals(null, setProperty("mod", REPOSITORY + "/weather/v1-0-0", "securitySeverity", "critical"));
        // The feed is rendered straight from the repository node, not over HTTP.
        JSONObject feed = new JSONObject(read("default", REPOSITORY, SecurityFeed::render));
        assertEquals(1, feed.getInt("schemaVersion"));
        JSONArray advisories = feed.getJSONArray("advisories");
        assertEquals(1, advisories.length());
        JSONObject advisory = advisories.getJSONObject(0);
        assertEquals("SA-2024-001", advisory.getString("id"));
        assertEquals("Weather feed injection", advisory.getString("title"));
        assertEquals(Map.of("component", "weather", "groupId", "org.example", "fixedVersions", List.of("1.0.1"),
                "introducedVersion", "1.0.0"), advisory.getJSONArray("fixes").getJSONObject(0).toMap());
        assertEquals("2024-03-01", advisory.getString("published"));
        // references is expected as an empty list when the version has none.
        assertEquals(Map.of("groupId", "org.example", "name", "weather", "version", "1.0.0", "severity", "critical",
                "references", List.of()), feed.getJSONArray("flaggedVersions").getJSONObject(0).toMap());
    }

    @Test
    void aVersionMovedIntoANewFolderKeepsTheFilesUploadedInLive() throws Exception {
        // Creates a published v3-0-0 under weather in the default workspace and publishes it, so
        // the folder exists in live for the upload.
        send("root", "POST", "/cms/render/default/en" + REPOSITORY + "/weather.import.do", "<v3-0-0"
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:forgeModuleVersion' published='true'/>", 200);
        send("root", "POST", "/cms/render/default/en" + REPOSITORY + "/weather/v3-0-0.publish.do", "", 200);
        // The jar is written to the live workspace by this request only.
        send("root", "PUT", "/files/live" + REPOSITORY + "/weather/v3-0-0/weather-3.0.0.jar", "PK", 201);
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            session.getNode(REPOSITORY + "/weather").addNode("archive", "nt:unstructured");
            // The move happens in the default workspace; publishing archive afterwards must carry
            // it to live without losing the jar uploaded there.
            session.move(REPOSITORY + "/weather/v3-0-0", REPOSITORY + "/weather/archive/v3-0-0");
            session.save();
            return null;
        });
        send("root", "POST", "/cms/render/default/en" + REPOSITORY + "/weather/archive.publish.do", "", 200);
        send(null, "GET", "/files/live" + REPOSITORY + "/weather/archive/v3-0-0/weather-3.0.0.jar", "", 200);
    }

    @Test
    void uploadedArtifactsGetTheMimeTypeOfTheirContent() throws Exception {
        String folder = "/files/default" + REPOSITORY + "/weather/v1-0-0/";
        // Declares a JAR content type while the body is plain text, so the listener must replace
        // the declared type.
        HttpRequest.Builder upload = HttpRequest.newBuilder(URI.create(base + folder + "fake.jar"))
                .header("Content-Type", "application/java-archive")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice1234".getBytes()))
                .PUT(HttpRequest.BodyPublishers.ofString("not a zip"));
        assertEquals(201, CLIENT.send(upload.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        String content = REPOSITORY + "/weather/v1-0-0/fake.jar/jcr:content";
        // The type is set by a listener after the upload returns, hence the polling.
        await(() -> "application/octet-stream".equals(read("default", content,
                node -> node.getPropertyAsString("jcr:mimeType"))));

        // No Content-Type this time; the bytes start with what the guard accepts for jar, so the
        // listener must set the JAR type.
        upload = HttpRequest.newBuilder(URI.create(base + folder + "real.jar"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice1234".getBytes()))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(new byte[] {0x50, 0x4B, 0x03, 0x04, 1, 2}));
        assertEquals(201, CLIENT.send(upload.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        await(() -> "application/java-archive".equals(read("default", REPOSITORY + "/weather/v1-0-0/real.jar/jcr:content",
                node -> node.getPropertyAsString("jcr:mimeType"))));
    }
}
