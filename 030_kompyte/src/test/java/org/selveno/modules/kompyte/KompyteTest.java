/*
 * Drives the credential actions by form POSTs on an imported site kp, reads the stored node
 * through a system session, and checks what guest renders of the site show. Setup sets the signing
 * key and imports the site once. post sends authenticated requests and fails on any status other
 * than 200, action parses its JSON answer, and render fetches pages without credentials. Both
 * tests use the same site and node, and each ends by deleting the stored credentials.
 */
package org.selveno.modules.kompyte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;

/** The Kompyte credentials saved and deleted by the actions as a user posts them, and the link on the rendered page. */
class KompyteTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;
    private static String auth;

    @BeforeAll
    static void site() throws Exception {
        // Set before the host is reached; the signature test recomputes the link's hash with this
        // same key.
        System.setProperty("kompyte.signatureKey", "s3cret");
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites";
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        post(".import.do", "<kp xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'/>", "text/xml");
    }

    /**
     * The failure message is the response body, so an action's error text shows up in the report.
     */
    private static String post(String path, String body, String type) throws Exception {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", auth).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static JSONObject action(String name, String form) throws Exception {
        return new JSONObject(post("/kp." + name + ".do", form, "application/x-www-form-urlencoded"));
    }

    /**
     * No Authorization header; "" renders the default view and ".kompyte" the named view, e.g.
     * base + "/kp.kompyte.html".
     */
    private static String render(String view) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/kp" + view + ".html")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static boolean stored() throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.nodeExists("/sites/kp/kompyte"));
    }

    @Test
    void saveShowsTheLinkOnTheKompytePageAndDeleteRemovesIt() throws Exception {
        // The login id is sent URL-encoded with a space on each side and must be stored trimmed as
        // dl-1.
        JSONObject saved = action("saveKompyteCredentials", "siteKey=kp&directLoginId=" + URLEncoder.encode(" dl-1 ",
                StandardCharsets.UTF_8) + "&userId=u-9");
        assertEquals("success", saved.getString("result"));
        assertEquals("dl-1", JCRTemplate.getInstance().doExecuteWithSystemSession(
                session -> session.getNode("/sites/kp/kompyte").getProperty("directLoginId").getString()));
        String page = render(".kompyte");
        assertTrue(page.contains("<dt>kompyteDirectLogin</dt><dd>dl-1</dd>"), page);
        // The link is a fixed prefix followed by login id, user id and the further segments
        // checked by the second test.
        assertTrue(page.contains("https://my.kompyte.com/v1/access/direct/dl-1/u-9/"), page);
        // The default view of the site carries no link.
        assertFalse(render("").contains("kompyteURL"));

        // A second save overwrites the stored login id instead of failing or adding a node.
        action("saveKompyteCredentials", "siteKey=kp&directLoginId=dl-2&userId=u-9");
        assertTrue(render(".kompyte").contains("<dt>kompyteDirectLogin</dt><dd>dl-2</dd>"));

        assertEquals("success", action("deleteKompyteCredentials", "siteKey=kp").getString("result"));
        assertFalse(stored());
        assertFalse(render(".kompyte").contains("kompyteURL"));
        // Deleting with nothing stored still answers 200, but the JSON lacks result.
        assertFalse(action("deleteKompyteCredentials", "siteKey=kp").has("result"));
    }

    @Test
    void theLinkIsSignedWithTheLoginTimeAndKey() throws Exception {
        String url = action("saveKompyteCredentials", "siteKey=kp&directLoginId=dl-3&userId=u-1")
                .getString("kompyteURL");
        // The last two path segments of the link are the login time and the signature.
        String[] parts = url.split("/");
        String time = parts[parts.length - 2];
        // Hashes "login id::time::key", here "dl-3::" + time + "::s3cret".
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("dl-3::" + time + "::s3cret")
                .getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, …) reads the digest as positive and %032x pads it to 32 lowercase hex
        // digits, so leading zero bytes are kept.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), parts[parts.length - 1]);
        action("deleteKompyteCredentials", "siteKey=kp");
    }
}
