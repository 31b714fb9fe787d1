package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.augmentedsearch.settings.ESSettings;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.osgi.BundleUtils;
import org.selveno.stubs.elasticsearch7.ElasticsearchProcess;

/**
 * The connection to Elasticsearch 7, tried from behind the licence check: the test does what the settings service's
 * start and setDbConnection do once the check passes, on the connector stand-in's connection "augmentedsearch".
 */
class ConnectionIT {

    @Test
    void settingTheConnectionSetsUpThePipelineAndTheTemplates() throws Exception {
        int esPort = ElasticsearchProcess.start(new File("../stubs/elasticsearch7"), 9560);
        SelvenoHost.shared();
        ESSettingsService settings = BundleUtils.getOsgiService(ESSettingsService.class, null);
        Method load = ESSettingsService.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(settings);
        // dbConnections: the connections the connector registers, with their plugins
        assertTrue(settings.getAvailableConnectorsNames().containsKey("augmentedsearch"));
        // setDbConnection past its licence check: store the connection, then the settings service's start
        ESSettings connection = settings.getSettings();
        connection.setEsConnectionId("augmentedsearch");
        settings.store(connection);
        load.invoke(settings);
        Method buildFilter = ESSettingsService.class.getDeclaredMethod("buildFilter", String.class);
        buildFilter.setAccessible(true);
        ServiceTracker<?, ?> tracker = new ServiceTracker<>(FrameworkUtil.getBundle(ESSettingsService.class).getBundleContext(),
                (Filter) buildFilter.invoke(settings, "augmentedsearch"), null);
        tracker.open();
        Field field = ESSettingsService.class.getDeclaredField("configuredTransportClientTracker");
        field.setAccessible(true);
        field.set(settings, tracker);
        assertTrue(settings.isClientAvailable());
        settings.setUpIngestionPipelines();
        settings.setUpIndexTemplates();

        HttpClient client = HttpClient.newHttpClient();
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + esPort
                + "/_ingest/pipeline/selveno_as_language_detection_pipeline")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        JSONObject templates = new JSONObject(client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + esPort
                + "/_index_template/selveno*")).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(2, templates.getJSONArray("index_templates").length(), templates.toString());
    }
}
