/*
 * Runs the WebAuthn removal mutations over HTTP GraphQL against the shared test host. Before any
 * test, content() imports a site and a user holding three credential nodes, as root. mutate()
 * wraps the given fields in the mfaFactors webauthn mutation and posts them with or without root's
 * Basic credentials. exists() checks the repository directly. The first test leaves the user with
 * no credentials. The second test only checks error keys, so the two tests can run in either
 * order.
 */
package org.selveno.modules.upa.mfa.webauthn.gql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;

/** The WebAuthn mutations over GraphQL of the host, as a site administrator and as others run them. */
class WebAuthnFactorMutationIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;
    private static String auth;

    @BeforeAll
    static void content() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        // These are root's Basic credentials, built from the host's root.password setting and
        // Base64-encoded from UTF-8. importXml and signed-in mutations use them.
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // The site has to exist for the siteKey checks. The user gets key1, key2 and key3 under
        // webauthn, which the first test removes one and then two at a time.
        importXml("sites", "<mysite xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'/>");
        importXml("users", "<alice xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:user'>"
                + "<webauthn jcr:primaryType='nt:unstructured'><key1 jcr:primaryType='nt:unstructured'/>"
                + "<key2 jcr:primaryType='nt:unstructured'/><key3 jcr:primaryType='nt:unstructured'/></webauthn></alice>");
    }

    private static void importXml(String path, String xml) throws Exception {
        // Posts the XML to the import action of the node at path in the default workspace. Setup
        // fails unless the answer is 200.
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/cms/render/default/en/" + path
                + ".import.do")).header("Authorization", auth).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode());
    }

    private static JSONObject mutate(String fields, boolean signedIn) throws Exception {
        // The fields are inserted into the selection as they are, so each test can pass aliases
        // and quoted arguments. JSONObject escapes those quotes when it builds the request body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/modules/graphql"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        new JSONObject().put("query", "mutation { mfaFactors { webauthn { " + fields + " } } }")
                                .toString()));
        // Without this header the request runs as a guest, which the error test expects to be
        // refused with the forbidden key.
        if (signedIn) {
            request.header("Authorization", auth);
        }
        return new JSONObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    private static boolean exists(String path) throws Exception {
        // Reads through a system session instead of GraphQL, so the check does not go through the
        // mutations' own access rules.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.nodeExists(path));
    }

    private static JSONObject webauthn(JSONObject answer) {
        return answer.getJSONObject("data").getJSONObject("mfaFactors").getJSONObject("webauthn");
    }

    @Test
    void siteAdminRemovesOneCredentialThenTheRest() throws Exception {
        // Two aliased calls run in one mutation. The first removes key1 and answers true; the
        // second finds key1 gone and answers false.
        JSONObject one = mutate("removed: removeCredential(siteKey: \"mysite\", username: \"alice\", credentialId: \"key1\")"
                + " again: removeCredential(siteKey: \"mysite\", username: \"alice\", credentialId: \"key1\")", true);
        assertTrue(webauthn(one).getBoolean("removed"));
        assertFalse(webauthn(one).getBoolean("again"));
        assertFalse(exists("/users/alice/webauthn/key1"));

        JSONObject rest = mutate("removeCredentials(siteKey: \"mysite\", username: \"alice\")", true);
        // With key1 already removed, key2 and key3 remain, so removeCredentials answers 2.
        assertEquals(2, webauthn(rest).getInt("removeCredentials"));
        assertFalse(exists("/users/alice/webauthn/key2"));
    }

    @Test
    void errorsAreKeysOfTheWebAuthnFactor() throws Exception {
        // Each error key is searched for anywhere in the serialized answer, since only the key is
        // asserted, not its position. The three cases are a guest, an unknown site, and an unknown
        // user in a known site.
        String guest = mutate("removeCredentials(siteKey: \"mysite\", username: \"alice\")", false).toString();
        assertTrue(guest.contains("factor.webauthn.forbidden"), guest);
        String site = mutate("removeCredentials(siteKey: \"nosite\", username: \"alice\")", true).toString();
        assertTrue(site.contains("factor.webauthn.siteNotFound"), site);
        String user = mutate("removeCredentials(siteKey: \"mysite\", username: \"bob\")", true).toString();
        assertTrue(user.contains("factor.webauthn.userNotFound"), user);
    }
}
