package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.es;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.osgi.BundleUtils;

/**
 * The connection to Elasticsearch 7, tried from behind the licence check: the settings service's start and
 * setDbConnection on the connector stand-in's connection "augmentedsearch".
 */
class ConnectionIT {

    @Test
    void settingTheConnectionSetsUpThePipelineAndTheTemplates() throws Exception {
        BehindTheLicenceCheck.start();
        ESSettingsService settings = BundleUtils.getOsgiService(ESSettingsService.class, null);
        // dbConnections: the connections the connector registers, with their plugins; currentConnection
        assertTrue(settings.getAvailableConnectorsNames().get("augmentedsearch").toString().contains("analysis"));
        assertEquals("augmentedsearch", settings.getSettings().getEsConnectionId());
        assertTrue(settings.isClientAvailable());

        assertTrue(es("GET", "/_ingest/pipeline/selveno_as_language_detection_pipeline", null)
                .has("selveno_as_language_detection_pipeline"));
        JSONObject templates = es("GET", "/_index_template/selveno*", null);
        assertEquals(2, templates.getJSONArray("index_templates").length(), templates.toString());
    }
}
