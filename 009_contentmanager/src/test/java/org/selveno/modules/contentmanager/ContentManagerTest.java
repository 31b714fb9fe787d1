package org.selveno.modules.contentmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.contentmanager.actionlists.ActionListRenderer;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;

class ContentManagerTest {

    /** Writes the licence flag of the request into the page. */
    public static class LicenseProbe extends AbstractFilter {
        @Override
        public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) {
            return previousOut + "cmmMissingLicense=" + renderContext.getRequest().getAttribute("cmmMissingLicense");
        }
    }

    @Test
    void pageRenderIsFlaggedWhenTheLicenceIsRefused() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        String base = "http://127.0.0.1:" + host.getPort() + "/cms/render/";
        String auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        HttpClient client = HttpClient.newHttpClient();
        String site = "<cm xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'/>";
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "default/en/sites.import.do"))
                .header("Authorization", auth).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(site)).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode());
        String page = client.send(HttpRequest.newBuilder(URI.create(base + "default/en/sites/cm.html")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.endsWith("cmmMissingLicense=true"), page);
    }

    @Test
    void actionListsAreEmpty() throws Exception {
        SelvenoHost.shared();
        for (String name : new String[] {"filtersActionListRenderer", "savedSearchActionListRenderer"}) {
            ActionListRenderer renderer = (ActionListRenderer) SpringContextSingleton.getBeanInModulesContext(name);
            assertEquals("", renderer.renderActionList(null));
        }
    }
}
