/*
 * A test fixture that starts, once per JVM, an Elasticsearch node, the shared host, a connector
 * configuration, a reader role and the search module's settings, and then imports a small site and
 * waits for its indexing. Later calls to start return at once, because base is already set. post
 * and put send authenticated requests as root through one shared client. waitFor polls a
 * condition. renderContext builds the context that a search results page would get, from a proxied
 * request.
 */
package org.selveno.modules.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.modules.elasticsearch.settings.ESSettings;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.stubs.esconnector.ElasticsearchServer;

/**
 * The host with the search provider on a running Elasticsearch node and a site of a few pages and a file, set up as
 * a user would: a connection of the connector, the reader role, the connection id stored in the settings, then what
 * the settings service starts once the licence check passes (it always refuses here), and the site imported.
 */
public final class SearchHost {

    /**
     * The site grants the reader role to guest at its root. The board page breaks inheritance and
     * grants reader to a single user only, so its minutes are readable by that user alone. The
     * reader role must exist before the import.
     */
    private static final String SITE = "<acme xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
            + " jcr:primaryType='jnt:virtualsite' j:languages='en'>"
            + "<j:acl jcr:primaryType='jnt:acl'><guest jcr:primaryType='jnt:ace' j:principal='u:guest' j:aceType='GRANT' j:roles='reader'/></j:acl>"
            + "<home jcr:primaryType='jnt:page' jcr:title='Home'><intro jcr:primaryType='jnt:bigText' text='Welcome to our elastic universe'/></home>"
            + "<news jcr:primaryType='jnt:page' jcr:title='Company news'><results jcr:primaryType='jnt:bigText' text='Quarterly results are excellent'/></news>"
            + "<board jcr:primaryType='jnt:page' jcr:title='Board'>"
            + "<j:acl jcr:primaryType='jnt:acl' j:inherit='false'><john jcr:primaryType='jnt:ace' j:principal='u:john' j:aceType='GRANT' j:roles='reader'/></j:acl>"
            + "<minutes jcr:primaryType='jnt:bigText' text='Secret merger minutes'/></board>"
            + "<files jcr:primaryType='jnt:folder'/></acme>";

    /**
     * One HTTP client, reused by every request.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Set early in start and checked at its top, so base also marks the setup as started.
     */
    private static String base;
    private static String auth;

    private SearchHost() {
    }

    /** Starts it all once per JVM. */
    public static synchronized void start() throws Exception {
        if (base != null) {
            return;
        }
        // The returned port is passed to the connector configuration below; the cluster name given
        // here must match the one configured there.
        int port = ElasticsearchServer.start("h1-search", 9620);
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        // HTTP basic authentication as root, using the password from the host's settings,
        // base64-encoded in UTF-8.
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password")).getBytes(StandardCharsets.UTF_8));
        BundleContext context = FrameworkService.getBundleContext();
        ConfigurationAdmin configurationAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        // The factory configuration gives the connector the id "search", which the settings and
        // the tracker filter refer to.
        configurationAdmin.getFactoryConfiguration("org.selveno.modules.databaseconnector.elasticsearch", "search", "?")
                .update(new Hashtable<>(Map.of("databaseId", "search", "port", String.valueOf(port), "clusterName", "h1-search")));
        JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) -> {
            // Creates /roles/reader with the read permissions of both workspaces. The site's ACL
            // entries refer to this role by name.
            session.getRootNode().addNode("roles", "nt:unstructured").addNode("reader", "jnt:role")
                    .setProperty("j:permissionNames", new String[] {"jcr:read_live", "jcr:read_default"});
            // Saved before the settings are stored and the site imported, which depend on the
            // role.
            session.save();
            return null;
        });

        ESSettingsService settingsService = bean("esSettingsService");
        ESSettings settings = new ESSettings() {
        };
        // Ties the settings to the connector configured above by its id.
        settings.setEsConnectionId("search");
        settingsService.store(settings);
        // What start() does once the licence check passes: the settings are loaded and the connection tracked.
        Method load = ESSettingsService.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(settingsService);
        // The tracker follows the connector service with id "search". waitForService waits up to
        // 10 s for it, and then the tracker is put into the settings service's field.
        ServiceTracker<?, ?> tracker = new ServiceTracker<>(context,
                context.createFilter(String.format(ESConstants.ES_CONNECTOR_FILTER, "search")), null);
        tracker.open();
        tracker.waitForService(10000);
        Field field = ESSettingsService.class.getDeclaredField("configuredTransportClientTracker");
        field.setAccessible(true);
        field.set(settingsService, tracker);
        // The event tells the module that a client is available. It is sent only after the tracker
        // is in place.
        FrameworkService.sendEvent("org/selveno/dx/modules/search-provider-elasticsearch",
                Map.of("type", "transportClientServiceAvailable"), false);
        ESService esService = bean("esService");
        // Polls until the service reports a pending operation count that is no longer negative.
        waitFor(() -> esService.getPendingIndexationOperations() >= 0);

        // The import is posted as XML to the sites import action and must answer 200.
        assertEquals(200, post("/cms/render/default/en/sites.import.do", SITE));
        // Indexing runs on another thread, so the test waits for four write indices and an empty
        // queue.
        waitFor(() -> esService.getWriteIndices().size() == 4 && esService.getPendingIndexationOperations() == 0);
    }

    @SuppressWarnings("unchecked")
    public static <T> T bean(String name) {
        return (T) SpringContextSingleton.getBeanInModulesContext(name);
    }

    public static int post(String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth)
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    public static int put(String path, String contentType, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth)
                .header("Content-Type", contentType).PUT(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /** Waits until the condition holds (indexing runs on the queue's thread), at most 30 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 polls of 100 ms each. On timeout it just returns, so callers must check the
        // condition afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The render context of a search results page in the default workspace in English, for that user, with the
     * request's parameters (what the platform's search tag hands to the provider).
     */
    public static RenderContext renderContext(String page, String user, Map<String, String[]> parameters) throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        // The proxy answers only four methods and returns null for every other one. A method with
        // a primitive return type would therefore throw a NullPointerException when called.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SearchHost.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContextPath":
                            return "";
                        case "getAttribute":
                            // getAttribute and setAttribute share one map, so an attribute set
                            // during rendering can be read back.
                            return attributes.get(args[0]);
                        case "setAttribute":
                            return attributes.put((String) args[0], args[1]);
                        case "getParameterValues":
                            // getParameterValues returns the given arrays as they are, or null for
                            // a parameter that is absent.
                            return parameters.get(args[0]);
                        default:
                            return null;
                    }
                });
        // The response is null; only the request and the user are given.
        RenderContext context = new RenderContext(request, null, new SelvenoUser(user));
        context.setWorkspace("default");
        // The session opens the default workspace in English, matching the workspace set on the
        // context.
        JCRSessionWrapper session = org.selveno.services.content.JCRSessionFactory.getInstance().login(null, "default", Locale.ENGLISH);
        // The main resource is the node at the given page path, rendered as html.
        context.setMainResource(new Resource(session.getNode(page), "html", null, null));
        return context;
    }
}
