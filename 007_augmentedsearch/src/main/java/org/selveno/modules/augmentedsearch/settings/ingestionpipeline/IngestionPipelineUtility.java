/*
 * Creates the language-detection ingest pipeline in Elasticsearch from a JSON template shipped in
 * the OSGi bundle, but only when the cluster has no pipeline with that id yet. Before upload, the
 * template's SUPPORTED_LANGUAGES placeholder is filled with the configured analyzer language keys.
 */
package org.selveno.modules.augmentedsearch.settings.ingestionpipeline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.ingest.GetPipelineRequest;
import org.elasticsearch.action.ingest.GetPipelineResponse;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.xcontent.XContentType;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.osgi.framework.BundleContext;

public class IngestionPipelineUtility {

    /**
     * Pipeline id used both to look up and to create the pipeline, so both calls always refer to
     * the same pipeline.
     */
    public static final String LANGUAGE_DETECTION_PIPELINE = "selveno_as_language_detection_pipeline";

    /**
     * Returns true only when the pipeline was put and the cluster acknowledged it; returns false
     * if the template resource is absent or the pipeline already exists.
     */
    public static boolean createLanguageDetectionIngestionPipeline(final RestHighLevelClient client, BundleContext bundleContext, ESConfig esConfig) throws IOException, ESNotConfiguredException {
        URL pipelineResourceURL = bundleContext.getBundle().getResource("META-INF/configurations/pipeline.json");
        String pipelineSource = null;
        GetPipelineRequest getPipelineRequest = new GetPipelineRequest(LANGUAGE_DETECTION_PIPELINE);
        GetPipelineResponse response = client.ingest().getPipeline(getPipelineRequest, RequestOptions.DEFAULT);
        // An existing pipeline is never overwritten, so template edits do not reach a cluster that
        // already holds it.
        if (pipelineResourceURL != null && !response.isFound()) {
            try (InputStreamReader reader = new InputStreamReader(pipelineResourceURL.openStream(), StandardCharsets.UTF_8)) {
                pipelineSource = IOUtils.toString(reader);
            }

            // Replace the placeholder with the sorted, quoted list of configured analyzer languages
            String formatted = pipelineSource.replace("SUPPORTED_LANGUAGES", esConfig.getLanguageAnalyzers().keySet().stream().sorted().map(s -> "'" + s + "'").collect(Collectors.joining(",")));
            // For analyzer keys fr and en, the placeholder becomes 'en','fr'; the filled template
            // is sent as UTF-8 JSON bytes.
            PutPipelineRequest putPipelineRequest = new PutPipelineRequest(LANGUAGE_DETECTION_PIPELINE, new BytesArray(formatted.getBytes(StandardCharsets.UTF_8)), XContentType.JSON);
            return client.ingest().putPipeline(putPipelineRequest, RequestOptions.DEFAULT).isAcknowledged();
        }
        // Reached when the bundle lacks the template or the pipeline was found.
        return false;
    }

}
