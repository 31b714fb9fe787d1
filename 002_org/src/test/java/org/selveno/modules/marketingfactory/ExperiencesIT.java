package org.selveno.modules.marketingfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.marketingfactory.ContextServerIT.base;
import static org.selveno.modules.marketingfactory.ContextServerIT.configure;
import static org.selveno.modules.marketingfactory.ContextServerIT.post;
import static org.selveno.modules.marketingfactory.ContextServerIT.send;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.stubs.unomi1.ContextServer;

/** The personalized and A/B tested experiences of a site, as visitors of its live pages get them. */
class ExperiencesIT {

    private static ContextServer contextServer;

    @BeforeAll
    static void start() throws Exception {
        ContextServerIT.host = SelvenoHost.shared();
        ContextServerIT.auth = "Basic " + java.util.Base64.getEncoder().encodeToString(("root:"
                + ContextServerIT.host.getSetting("root.password")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        contextServer = new ContextServer(0, "karaf", "karaf");
        contextServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        contextServer.stop();
        Files.deleteIfExists(Path.of(SelvenoHost.shared().getSetting("config.dir"),
                "org.selveno.modules.marketingfactory.settings-mfperso.cfg"));
    }

    /** A profile on the context server that a rule marks as a fan; answers its id. */
    private static String fan() throws Exception {
        String rule = "{\"metadata\":{\"id\":\"fans\"},\"condition\":{\"type\":\"eventTypeCondition\",\"parameterValues\":"
                + "{\"eventTypeId\":\"cheer\"}},\"actions\":[{\"type\":\"setPropertyAction\",\"parameterValues\":"
                + "{\"setPropertyName\":\"properties.fan\",\"setPropertyValue\":\"yes\"}}]}";
        send(HttpRequest.newBuilder(URI.create(contextServer.getUrl() + "/cxs/rules")).header("Authorization",
                "Basic a2FyYWY6a2FyYWY=").POST(HttpRequest.BodyPublishers.ofString(rule)));
        HttpResponse<String> cheer = send(HttpRequest.newBuilder(URI.create(contextServer.getUrl() + "/context.json"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"events\":[{\"eventType\":\"cheer\"}]}")));
        return new org.json.JSONObject(cheer.body()).getString("profileId");
    }

    @Test
    void aPersonalizedPageAnswersTheVariantOfTheVisitor() throws Exception {
        configure("mfperso", contextServer.getUrl());
        String filter = "{\"type\":\"profilePropertyCondition\",\"parameterValues\":{\"propertyName\":\"properties.fan\","
                + "\"comparisonOperator\":\"equals\",\"propertyValue\":\"yes\"}}";
        String xml = "<offers xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " xmlns:wem='http://www.selveno.org/jcr/wem/1.0' jcr:primaryType='jnt:page'"
                + " jcr:mixinTypes='wemmix:personalizedPage wemmix:editItem' xmlns:wemmix='http://www.selveno.org/jcr/wem/mix/1.0'"
                + " wem:active='true' wem:position='1'><for-fans jcr:primaryType='wemnt:pageVariant'"
                + " xmlns:wemnt='http://www.selveno.org/jcr/wem/nt/1.0' jcr:mixinTypes='wemmix:editItem' wem:position='0'"
                + " j:templateName='fans' wem:jsonFilter='" + filter.replace("\"", "&quot;") + "'/></offers>";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base() + "/mfperso/home.import.do"))
                .header("Authorization", ContextServerIT.auth).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(xml))).statusCode());
        assertEquals(200, post(base() + "/mfperso.publish.do", "").statusCode());
        String page = base().replace("/default/", "/live/") + "/mfperso/home/offers.html";

        // A fan gets the variant for fans (its template closes the page's template chain)
        String forFans = send(HttpRequest.newBuilder(URI.create(page)).header("Cookie", "context-profile-id=" + fan())).body();
        assertTrue(forFans.contains("<dt>cachedTemplate</dt><dd>fans &gt; for-fans</dd>"), forFans);
        // Any other visitor gets the page itself, the next matching variant
        String others = send(HttpRequest.newBuilder(URI.create(page))).body();
        assertTrue(!others.contains("cachedTemplate") && others.contains("<dt>pageVariantId</dt>"), others);
    }
}
