/*
 * Checks what starting the connection leaves in Elasticsearch: the chosen connection id, an
 * available client, the language detection ingest pipeline and two selveno index templates. It
 * also drives the client service's write path through one NoNodeAvailableException. That single
 * failure must lead to exactly one mail to the administrator, and the retried write must still
 * return its result.
 */
package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.es;

import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.osgi.BundleUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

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

        // An ingest pipeline GET answers an object keyed by pipeline id, so the key's presence
        // shows that setUpIngestionPipelines ran.
        assertTrue(es("GET", "/_ingest/pipeline/selveno_as_language_detection_pipeline", null)
                .has("selveno_as_language_detection_pipeline"));
        JSONObject templates = es("GET", "/_index_template/selveno*", null);
        // The setUpIndexTemplates call in start should create exactly two composable templates
        // matching selveno*; the whole answer is printed if the count differs.
        assertEquals(2, templates.getJSONArray("index_templates").length(), templates.toString());
    }

    @Test
    void aLostConnectionMailsTheAdministratorAndTheWriteIsRetried() throws Exception {
        BehindTheLicenceCheck.start();
        // The SMTP server listens on the port given by the mail.smtp.port system property, so the
        // host's outgoing mail reaches it.
        GreenMail mail = new GreenMail(new ServerSetup(Integer.getInteger("mail.smtp.port"), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            // The counter persists across calls to the callback, so the callback can fail on the
            // first attempt and succeed on the next.
            AtomicInteger calls = new AtomicInteger();
            assertEquals("written", BundleUtils.getOsgiService(ESClientService.class, null).doWriteInElasticSearch(
                    new ESClientService.ESCallback<String>() {
                        @Override
                        protected String doInES(RestHighLevelClient client) {
                            // Only call 0 throws, so a result of "written" can only come from a
                            // second attempt.
                            if (calls.getAndIncrement() == 0) {
                                throw new NoNodeAvailableException("no node answers");
                            }
                            return "written";
                        }
                    }));
            // One failure should produce exactly one mail.
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("admin@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
            // The mail body must carry the exception's message, so the administrator sees the
            // cause.
            assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("no node answers"));
        } finally {
            // Stopping the server in finally frees the SMTP port even when an assertion fails.
            mail.stop();
        }
    }
}
