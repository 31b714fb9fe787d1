package org.selveno.modules.localsite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.Callable;

import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.graphql.provider.dxm.BundleScanner;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.selveno.modules.localsite.graphql.Provider;
import org.selveno.services.content.JCRTemplate;

/**
 * The local site manager on the host. Its licence is refused, so its GraphQL fields are hidden; the jobs behind the
 * check are tried by registering what the module's provider hands on once the check passes: its extensions.
 */
class LocalSiteIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String LOCALIZE = "mutation { jcr { mutateNode(pathOrId: \"/sites/master/home\") { "
            + "localization { localize(targetPathOrUuid: \"/sites/%s\", strategy: %s) } } } }";
    private static String base;
    private static String auth;

    @BeforeAll
    static void sites() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post("/cms/render/default/en/sites.import.do", "example/master.xml").statusCode());
        assertEquals(200, post("/cms/render/default/en/sites.import.do", "example/local.xml").statusCode());
        for (String site : new String[] {"pulled", "mutated"}) {
            importXml("<" + site + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                    + " jcr:primaryType='jnt:virtualsite' jcr:mixinTypes='jmix:publication' j:languages='en'/>");
        }
        // The licence is refused: the module's fields are not in the schema.
        assertFalse(graphql("{ __type(name: \"JCRNode\") { fields { name } } }").toString()
                .contains("asLocalizedNode"));
        FrameworkUtil.getBundle(Provider.class).getBundleContext().registerService(DXGraphQLExtensionsProvider.class,
                new Granted(), null);
    }

    private static HttpResponse<String> post(String path, String file) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth)
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofFile(Path.of(file))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void importXml(String xml) throws Exception {
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/cms/render/default/en/sites.import.do"))
                .header("Authorization", auth).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode());
    }

    private static JSONObject graphql(String query) throws Exception {
        return new JSONObject(CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/modules/graphql"))
                .header("Authorization", auth).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("query", query).toString())).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }

    private static JSONObject action(String path, String action, String form) throws Exception {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/cms/render/default/en"
                + path + "." + action + ".do")).header("Authorization", auth)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static String title(String path) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.nodeExists(path)
                ? session.getNode(path).getPropertyAsString("jcr:title") : null);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static void setMasterTitle(String path, String title) throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            session.getNode(path).setProperty("jcr:title", title);
            session.save();
            return null;
        });
    }

    /** What the module's provider hands on once its licence check passes. */
    static final class Granted implements DXGraphQLExtensionsProvider {
        @Override
        public Collection<Class<?>> getExtensions() {
            return BundleScanner.getClasses(new Provider(), GraphQLTypeExtension.class);
        }
    }

    private static boolean isNodeType(String path, String type) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.nodeExists(path)
                && session.getNode(path).isNodeType(type));
    }

    private static JSONObject localize(String site, String strategy) throws Exception {
        return graphql(String.format(LOCALIZE, site, strategy));
    }

    @Test
    void localizedCopyOfAPushedPageFollowsItsMaster() throws Exception {
        assertEquals(true, localize("local", "PUSH_ON_CHANGE").getJSONObject("data").getJSONObject("jcr")
                .getJSONObject("mutateNode").getJSONObject("localization").getBoolean("localize"));
        await(() -> isNodeType("/sites/local/home/about", "locmix:localizedCopy"));
        assertEquals("Who we are", read("/sites/local/home/about/body", "text"));
        JSONObject copy = graphql("{ jcr { nodeByPath(path: \"/sites/local/home/about\") { asLocalizedNode {"
                + " masterNode { path } rootNode { path } localizedStatus { status } } } } }").getJSONObject("data")
                .getJSONObject("jcr").getJSONObject("nodeByPath").getJSONObject("asLocalizedNode");
        assertEquals("/sites/master/home/about", copy.getJSONObject("masterNode").getString("path"));
        assertEquals("/sites/local/home", copy.getJSONObject("rootNode").getString("path"));
        assertEquals("SYNC", copy.getJSONObject("localizedStatus").getString("status"));

        setMasterTitle("/sites/master/home/about", "About");
        await(() -> "About".equals(title("/sites/local/home/about")));
        assertEquals(200, post("/cms/render/default/en/sites/master/home.import.do", "example/news.xml").statusCode());
        await(() -> isNodeType("/sites/local/home/news", "locmix:localizedCopy"));
    }

    @Test
    void pulledCopyIsSynchronizedAndDetachedByItsActions() throws Exception {
        localize("pulled", "PULL");
        await(() -> isNodeType("/sites/pulled/home", "locmix:localizedCopyRoot"));
        setMasterTitle("/sites/master/home/intro", "Hello");
        Thread.sleep(500);
        assertEquals(null, title("/sites/pulled/home/intro"));
        assertEquals(0, action("/sites/pulled/home", "localsiteSynchronize", "").length());
        await(() -> "Hello".equals(title("/sites/pulled/home/intro")));

        assertEquals(0, action("/sites/pulled/home/about", "localsiteDetach", "allSubTree=true").length());
        assertTrue(isNodeType("/sites/pulled/home/about", "locmix:localizedCopyDetach"));
        assertEquals("This content is not synchronized with a master: it cannot be detached.",
                action("/sites/pulled/home/about", "localsiteDetach", "").getJSONObject("messageDisplay")
                        .getString("text"));
        assertTrue(action("/sites/pulled/home/about", "localsiteSynchronize", "allSubTree=false")
                .has("messageDisplay"));

        // localized again with overwrite: the old copy, removed, no longer refers to the master, and a new one is made
        graphql(String.format(LOCALIZE.replace("strategy", "overwrite: true, strategy"), "pulled", "PUSH_ON_CHANGE"));
        await(() -> "PUSH_ON_CHANGE".equals(read("/sites/pulled/home", "loc:strategy")));
    }

    private static boolean mutate(String path, String mutation) throws Exception {
        return graphql("mutation { jcr { mutateNode(pathOrId: \"" + path + "\") { localization { " + mutation
                + " } } } }").getJSONObject("data").getJSONObject("jcr").getJSONObject("mutateNode")
                .getJSONObject("localization").getBoolean(mutation.replaceFirst("\\(.*", ""));
    }

    @Test
    void localizationMutationsSynchronizeDetachAndSetTheStrategy() throws Exception {
        localize("mutated", "PULL");
        await(() -> isNodeType("/sites/mutated/home", "locmix:localizedCopyRoot"));
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            session.getNode("/sites/master/home/intro").setProperty("text", "Hi there");
            session.save();
            return null;
        });
        assertTrue(mutate("/sites/master/home", "synchronizeToLocal(targetPathsOrUuids: [\"/sites/mutated/home\"])"));
        await(() -> "Hi there".equals(read("/sites/mutated/home/intro", "text")));
        assertTrue(mutate("/sites/mutated/home", "synchronize(allSubTree: false)"));

        assertTrue(mutate("/sites/mutated/home/about", "detach(allSubTree: true)"));
        assertTrue(isNodeType("/sites/mutated/home/about", "locmix:localizedCopyDetach"));
        assertTrue(mutate("/sites/mutated/home", "setStrategy(strategy: PUSH_ON_CHANGE)"));
        assertEquals("PUSH_ON_CHANGE", read("/sites/mutated/home", "loc:strategy"));
    }

    @Test
    void localizeRefusesWhatTheCopyRulesForbid() throws Exception {
        JSONObject error = graphql("mutation { jcr { mutateNode(pathOrId: \"/sites/master/home\") { localization {"
                + " localize(targetPathOrUuid: \"/sites/master/home/about\") } } } }").getJSONArray("errors").getJSONObject(0);
        assertEquals("SAME_SITE", error.getJSONObject("extensions").getString("type"));
        error = graphql("mutation { jcr { mutateNode(pathOrId: \"/sites/master/home\") { localization {"
                + " localize(targetPathOrUuid: \"/sites/master\") } } } }").getJSONArray("errors").getJSONObject(0);
        assertEquals("ALREADY_EXIST", error.getJSONObject("extensions").getString("type"));
        assertEquals("/sites/master", error.getJSONObject("extensions").getString("localPath"));
    }

    private static String read(String path, String property) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.getNode(path)
                .getPropertyAsString(property));
    }
}
