package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.RepositoryException;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESSettings;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.osgi.BundleUtils;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.stubs.elasticsearch7.ElasticsearchProcess;

/**
 * The host with 007 on Elasticsearch 7.10 (connection "augmentedsearch" of the connector stand-in), taken behind the
 * licence check: what the settings service's start and setDbConnection do once the check passes, then the event
 * its connection tracker sends. The admin mutations' own steps past their check are here too (addSite).
 */
final class BehindTheLicenceCheck {

    static final String TOPIC = "org/selveno/modules/augmented-search";
    private static int esPort;

    private BehindTheLicenceCheck() {
    }

    /** Starts Elasticsearch and the host once per test JVM; answers Elasticsearch's HTTP port. */
    static synchronized int start() throws Exception {
        if (esPort != 0) {
            return esPort;
        }
        int port = ElasticsearchProcess.start(new File("../stubs/elasticsearch7"), 9560);
        SelvenoHost.shared();
        BundleContext context = FrameworkUtil.getBundle(ESSettingsService.class).getBundleContext();
        String filter = String.format(ESSettingsService.ELASTICSEARCH_DATABASE_CONNECTOR_FILTER, "augmentedsearch");
        ServiceTracker<?, ?> tracker = new ServiceTracker<>(context, context.createFilter(filter), null);
        tracker.open();
        if (tracker.waitForService(60_000) == null) {
            fail("no connection " + filter);
        }
        ESSettingsService settings = BundleUtils.getOsgiService(ESSettingsService.class, null);
        Method load = ESSettingsService.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(settings);
        ESSettings connection = settings.getSettings();
        connection.setEsConnectionId("augmentedsearch");
        settings.store(connection);
        load.invoke(settings);
        Field field = ESSettingsService.class.getDeclaredField("configuredTransportClientTracker");
        field.setAccessible(true);
        field.set(settings, tracker);
        settings.setUpIngestionPipelines();
        settings.setUpIndexTemplates();
        FrameworkService.sendEvent(TOPIC, Map.of("type", "transportClientServiceAvailable"), false);
        esPort = port;
        return port;
    }

    static ESService esService() {
        return BundleUtils.getOsgiService(ESService.class, null);
    }

    static <T> T system(JCRCallback<T> callback) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(callback);
    }

    /** Imports the document-view XML below /sites (a site and its pages), as POST /sites.import.do does. */
    static void importSite(String xml) throws Exception {
        system(session -> {
            try {
                session.importXML("/sites", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                        ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            session.save();
            return null;
        });
        // the content listener's operations on the new site (its languages) run first, as before a user's addSite
        Thread.sleep(2000);
    }

    /** The mutation addSite past its licence and permission check. */
    static void addSite(String siteKey) throws RepositoryException {
        system((JCRSessionWrapper session) -> {
            JCRNodeWrapper site = session.getNode("/sites/" + siteKey);
            site.addMixin("jmix:augmentedSearchIndexableSite");
            JCRNodeWrapper systemsite = session.getNode("/sites/systemsite");
            if (!systemsite.hasNode("augmentedSearchErrors")) {
                systemsite.addNode("augmentedSearchErrors", "jnt:augmentedSearchError");
            }
            session.save();
            return null;
        });
    }

    /** A site of two pages, each with a text component, added and indexed as addSite then startIndex do. */
    static void indexSite(String siteKey) throws Exception {
        importSite("<" + siteKey + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:languages='en' j:inactiveLiveLanguages=''>"
                + "<home jcr:primaryType='jnt:page' jcr:title='Home'><intro jcr:primaryType='jnt:bigText' text='Welcome home'/></home>"
                + "<contact jcr:primaryType='jnt:page' jcr:title='Contact'><address jcr:primaryType='jnt:bigText' text='Main street'/></contact>"
                + "</" + siteKey + ">");
        addSite(siteKey);
        esService().reIndexUsingJob(siteKey, null, false);
        waitUntil("site " + siteKey + " indexed", () -> count(siteKey) == 2
                && documents("en", siteKey).toString().contains("Main street") && documents("en", siteKey).toString().contains("Welcome home"));
    }

    /** The number of documents of a site in the English read index. */
    static int count(String siteKey) throws Exception {
        return documents("en", siteKey).getJSONObject("hits").getJSONObject("total").getInt("value");
    }

    /** A request to Elasticsearch; answers its JSON. */
    static JSONObject es(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + esPort + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /** The documents of a site in the read index of a language (index "en") or of files ("file"). */
    static JSONObject documents(String index, String siteKey) throws Exception {
        es("POST", "/selveno__" + index + "__read/_refresh", null);
        return es("POST", "/selveno__" + index + "__read/_search", new JSONObject().put("size", 100).put("query",
                new JSONObject().put("match", new JSONObject().put("jgql:originSite", siteKey))).toString());
    }

    /** Waits up to a minute for the condition (the indexation runs in the background; no index yet counts as false). */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            Thread.sleep(500);
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }
}
