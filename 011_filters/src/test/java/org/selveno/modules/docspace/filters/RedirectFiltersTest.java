/*
 * Checks that a docspace-filters module refused for lack of a licence leaves pages unredirected.
 * The test imports and publishes a small site as root, then expects its home page to answer 200 in
 * both the live and default workspaces.
 */
package org.selveno.modules.docspace.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.security.license.LicenseCheckException;

/** The redirect filters stay behind their licence check: without a licence the module does not start. */
class RedirectFiltersTest {

    @Test
    void withoutLicenceTheModuleFailsAndTheHomePageIsNotRedirected() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        // Failed modules are kept by name, and the licence exception is expected as the cause of
        // the stored failure, not as the failure itself.
        Throwable failure = host.getFailedModules().get("docspace-filters");
        assertInstanceOf(LicenseCheckException.class, failure.getCause());

        String base = "http://127.0.0.1:" + host.getPort() + "/cms/render/";
        // Basic authentication as root, with the password read from the host settings and encoded
        // from UTF-8 bytes.
        String auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newHttpClient();
        // A minimal virtual site named docspace with a single home page, enough for the render
        // URLs below.
        String site = "<docspace xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<home jcr:primaryType='jnt:page'/></docspace>";
        // The import lands in the default workspace, and the publish copies the site to live, so
        // that both URLs below have content to render.
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "default/en/sites.import.do"))
                .header("Authorization", auth).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(site)).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode());
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "default/en/sites/docspace.publish.do"))
                .header("Authorization", auth).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // HttpClient.newHttpClient does not follow redirects, so a redirect by the filters would
        // show here as a 3xx status instead of 200.
        for (String workspace : new String[] {"live", "default"}) {
            HttpResponse<String> page = client.send(HttpRequest.newBuilder(
                    URI.create(base + workspace + "/en/sites/docspace/home.html")).header("Authorization", auth)
                    .build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode(), workspace);
        }
    }
}
