/*
 * Runs the configurations manager's endpoint against the shared host over a temporary
 * configuration folder whose manager file carries an instance key, calling it over HTTP as root.
 * The tests share that folder and the key that CryptoEngine holds in this JVM: the setup waits
 * until the key arrives, and the import test swaps it for a second one by rewriting the manager
 * file. Secrets are sealed and opened with CryptoEngine directly, so the expected envelopes match
 * those the manager itself would make.
 */
package org.selveno.modules.osgiconfigmanager.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;

/** The configurations manager's endpoint on the host, over a configuration folder that FileInstall loads. */
class OsgiConfigServiceIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String MANAGER = "org.selveno.modules.osgiconfigmanager.cfg";
    private static final String PASSWORD = "archive-password-1";
    /**
     * Captures the Base64 body of a password envelope; [^)]+ is enough because Base64 never
     * contains ')'.
     */
    private static final Pattern ENVELOPE = Pattern.compile("password = ENC\\(([^)]+)\\)");
    private static Path etc;
    private static String base;
    private static String auth;

    @BeforeAll
    static void host() throws Exception {
        etc = Files.createTempDirectory("etc");
        // The manager file exists with its key before the host is obtained, so the manager's first
        // configuration already has instanceKey.
        Files.writeString(etc.resolve(MANAGER), "instanceKey = first-instance-key\n");
        System.setProperty("config.dir", etc.toString());
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort() + "/modules/osgiconfig";
        // service() lets only the user named root through, so every signed-in call carries root's
        // Basic credentials.
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // Polls up to 100 times, 100 ms apart (about 10 s); if the key never comes the loop just
        // ends and the tests then fail on their own asserts.
        for (int i = 0; i < 100 && !keyed(); i++) {
            Thread.sleep(100);
        }
    }

    /** Whether FileInstall has handed the manager its instance key. */
    private static boolean keyed() {
        try {
            // cipher() throws IllegalStateException while no key is set, so sealing an empty
            // string under an empty binding succeeding means the key is in place.
            CryptoEngine.encryptBound("", "");
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private static HttpResponse<String> send(String path, String body, boolean signedIn) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (signedIn) {
            request.header("Authorization", auth);
        }
        // A body turns the request into a JSON POST; without one it stays a GET, as /usage needs.
        if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONArray usage(String file) throws Exception {
        HttpResponse<String> response = send("/usage?file=" + file, null, true);
        // Any other status gives an empty array, so a failed lookup shows up as a missing first
        // element.
        return response.statusCode() == 200 ? new JSONArray(response.body()) : new JSONArray();
    }

    private static JSONObject post(String path, JSONObject body, int status) throws Exception {
        HttpResponse<String> response = send(path, body.toString(), true);
        // The response body is the failure message, so an unexpected status shows the endpoint's
        // error JSON.
        assertEquals(status, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static JSONObject exportOf(List<String> files, int status) throws Exception {
        return post("/export", new JSONObject().put("files", files).put("password", PASSWORD), status);
    }

    @Test
    void usageNamesTheBundleOfTheComponentTakingTheConfiguration() throws Exception {
        JSONObject bundle = usage(MANAGER).getJSONObject(0);
        assertEquals("036_admin", bundle.getString("symbolicName"));
        assertTrue(bundle.getJSONArray("usages").toString().contains("\"kind\":\"COMPONENT\""));
        // A well-formed name with no file behind it is a ConfigNotFoundException, hence 404.
        assertEquals(404, send("/usage?file=absent.cfg", null, true).statusCode());
    }

    @Test
    void exportedSecretsAreResealedForTheInstanceImportingThem() throws Exception {
        // Sealed under the first key and bound to "com.acme.mail", the stem of the file it is
        // written into.
        String sealed = CryptoEngine.encryptBound("s3cret", EnvelopeBinding.ofFile("com.acme.mail.cfg"));
        Files.writeString(etc.resolve("com.acme.mail.cfg"), "host = 127.0.0.1\npassword = ENC(" + sealed + ")\n");
        Files.writeString(etc.resolve("com.acme.feature.yml"), "enabled: true\napiKey: plain\n");
        JSONObject export = exportOf(List.of("com.acme.mail.cfg", "com.acme.feature.yml"), 200);
        assertEquals(2, export.getInt("files"));
        assertTrue(export.getString("fileName").endsWith(".ocmx"));
        assertEquals(0, export.getJSONArray("warnings").length());

        // Another instance: another key, and the yml file not there yet.
        Files.writeString(etc.resolve(MANAGER), "instanceKey = second-instance-key\n");
        Files.delete(etc.resolve("com.acme.feature.yml"));
        // Waits until the old envelope stops opening, that is until FileInstall has handed the
        // manager the second key.
        for (int i = 0; i < 100 && opens(sealed); i++) {
            Thread.sleep(100);
        }
        JSONObject archive = new JSONObject().put("archive", export.getString("archive")).put("password", PASSWORD);
        JSONArray preview = post("/preview", archive, 200).getJSONArray("files");
        // Entries follow the exported order: the mail file still exists here, while the yml file
        // was deleted, so it is created.
        assertEquals("OVERWRITE", preview.getJSONObject(0).getString("action"));
        assertEquals(1, preview.getJSONObject(0).getInt("secrets"));
        assertEquals("CREATE", preview.getJSONObject(1).getString("action"));
        assertEquals(List.of("apiKey"), preview.getJSONObject(1).getJSONArray("clearSecrets").toList());

        // Adds the chosen files to the same body the preview used.
        JSONObject imported = post("/import", archive.put("files", List.of("com.acme.mail.cfg",
                "com.acme.feature.yml")), 200);
        assertEquals(2, imported.getJSONArray("imported").length());
        Matcher envelope = ENVELOPE.matcher(Files.readString(etc.resolve("com.acme.mail.cfg")));
        assertTrue(envelope.find());
        // Re-sealed under the second key with a fresh nonce, so the body differs yet opens now to
        // the same secret.
        assertNotEquals(sealed, envelope.group(1));
        assertEquals("s3cret", CryptoEngine.decryptBound(envelope.group(1),
                EnvelopeBinding.ofFile("com.acme.mail.cfg")));
        assertEquals("enabled: true\napiKey: plain\n", Files.readString(etc.resolve("com.acme.feature.yml")));
    }

    private static boolean opens(String body) {
        try {
            CryptoEngine.decryptBound(body, EnvelopeBinding.ofFile("com.acme.mail.cfg"));
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Test
    void refusals() throws Exception {
        assertEquals("Invalid file name", exportOf(List.of("../etc/x.cfg"), 400).getString("error"));
        // notes.txt is a valid name but not .cfg or .yml, so access is denied with 403 rather than
        // 400.
        assertEquals("Export denied: notes.txt", exportOf(List.of("notes.txt"), 403).getString("error"));
        assertTrue(exportOf(List.of(MANAGER), 403).getString("error").contains("manager's own configuration"));
        // Without credentials the current user is not root and the request is refused before any
        // lookup.
        assertEquals(403, send("/usage?file=" + MANAGER, null, false).statusCode());
        assertTrue(post("/export", new JSONObject().put("files", List.of("a.cfg")).put("password", "short"), 400)
                .getString("error").contains("at least 12 characters"));

        // About 5 MiB of value, expected to be over the export size limit.
        Files.writeString(etc.resolve("big.cfg"), "a = " + "x".repeat(5 * 1024 * 1024));
        assertEquals("Export denied: big.cfg exceeds the maximum allowed size",
                exportOf(List.of("big.cfg"), 400).getString("error"));

        // An envelope moved into another file does not open there: it does not travel.
        String moved = CryptoEngine.encryptBound("s3cret", EnvelopeBinding.ofFile("com.acme.mail.cfg"));
        Files.writeString(etc.resolve("com.acme.other.cfg"), "password = ENC(" + moved + ")\n");
        JSONObject export = exportOf(List.of("com.acme.other.cfg"), 200);
        assertEquals(1, export.getJSONArray("warnings").getJSONObject(0).getInt("undecryptable"));

        // The archive opened with a different password must fail the preview with 400.
        JSONObject wrong = new JSONObject().put("archive", export.getString("archive"))
                .put("password", "another-password");
        assertTrue(post("/preview", wrong, 400).getString("error").startsWith("The password is not correct"));
    }
}
