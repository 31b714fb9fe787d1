package org.selveno.modules.angular;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;

/** The locale-scripts filter on the host: its licence is refused, so a page carries the module's message. */
class AngularResourcesFilterTest {

    @Test
    void pageCarriesTheLicenceErrorWithoutTheLicence() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        String base = "http://127.0.0.1:" + host.getPort() + "/cms/render/";
        HttpClient client = HttpClient.newHttpClient();
        String auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        String site = "<ng xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<home jcr:primaryType='jnt:page' script='/modules/angular/javascript/angular/angular.min.js'/></ng>";
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "default/en/sites.import.do"))
                .header("Authorization", auth).POST(HttpRequest.BodyPublishers.ofString(site)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        for (String language : new String[] {"en", "fr"}) {
            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "default/" + language
                    + "/sites/ng/home.html")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertEquals("This page needs the marketing factory licence, which this platform does not hold.",
                    page.body());
        }
    }
}
