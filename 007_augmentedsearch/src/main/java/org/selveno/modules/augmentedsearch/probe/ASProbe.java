/*
 * Reports Elasticsearch shard health by comparing the shard count set in the index template
 * against a range derived from current index sizes and cluster heap. getStatus takes the size and
 * heap limits from ESConfig. Through ESSettingsService it reads the template's shard and replica
 * counts, the size of each index and the total available heap, and turns these into a minimum and
 * a maximum shard count. A count inside the range is GREEN and one shard outside it is YELLOW;
 * anything further out, or any lookup failure, is RED. The component is declared disabled and runs
 * only once it has been enabled.
 */
package org.selveno.modules.augmentedsearch.probe;

import java.io.IOException;
import java.util.Map;

import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.settings.indextemplate.IndexTemplateUtility;
import org.selveno.modules.sam.Probe;
import org.selveno.modules.sam.ProbeSeverity;
import org.selveno.modules.sam.ProbeStatus;
import org.selveno.osgi.BundleUtils;
import org.json.simple.parser.ParseException;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, enabled = false)
public class ASProbe implements Probe {

    private static Logger logger = LoggerFactory.getLogger(ASProbe.class);

    @Override
    public String getName() {
        return "Augmented Search";
    }

    @Override
    public String getDescription() {
        return "Augmented Search";
    }

    @Override
    public ProbeStatus getStatus() {
        ESConfig esConfig = BundleUtils.getOsgiService(ESConfig.class, null);
        double maxShardSizeInGb = esConfig.getMaxShardSizeInGb();
        double minHeapPerShardInMb = esConfig.getMinHeapPerShardInMb();
        try {
            ESSettingsService service = BundleUtils.getOsgiService(ESSettingsService.class, null);
            int nbShards = IndexTemplateUtility.getNumberOfShardsFromTemplate(service.getElasticRestHighLevelClient());
            int replicas = IndexTemplateUtility.getNumberOfReplicasFromTemplate(service.getElasticRestHighLevelClient());

            Map<String, Long> indexSizes = IndexTemplateUtility.getIndexSizes(service);
            // With no indexes there is nothing to size, so the probe returns GREEN early; this
            // also keeps the later division by indexSizes.size() from dividing by zero.
            if (indexSizes.isEmpty()) {
                return new ProbeStatus("AS status is OK", ProbeStatus.Health.GREEN);
            } else {
                logger.debug("Found index size : {}", indexSizes);
            }

            long totalAvailableHeap = IndexTemplateUtility.getTotalAvailableHeap(service.getElasticRestHighLevelClient());

            // Heap bytes become megabytes and are divided by the heap each shard needs, then
            // spread over every index and every copy, then capped at 256; for example 8 GiB of
            // heap (8192 MB) at 20 MB per shard gives 409, and with 2 indexes and 1 replica 409 /
            // 2 / 2 = 102.
            int maxNbOfShards = (int) (totalAvailableHeap / 1024 / 1024 / minHeapPerShardInMb);
            maxNbOfShards = maxNbOfShards / indexSizes.size() / (replicas + 1);
            maxNbOfShards = Math.min(maxNbOfShards, 256);

            // Converts the configured limit from gigabytes to bytes so it can be compared directly
            // with the index sizes, which are in bytes.
            double maxShardSizeInBytes = maxShardSizeInGb * 1024 * 1024 * 1024;
            logger.debug("Max shard size in bytes : {}", maxShardSizeInBytes);

            // add 1 to the largest index/shard-size ratio to round up
            int minNbOfShards = (int) (indexSizes.values().stream().mapToDouble(size -> ((double) size / (double) maxShardSizeInBytes)).max().orElse(0.0) + 1.0);

            // a deviation of 1 shard above or below the optimal range is only a warning

            if (nbShards < (minNbOfShards - 1) || nbShards > (maxNbOfShards + 1)) {
                // With a minimum of 3 and a maximum of 10, a template of 1 or 12 shards lands here
                // as RED, while 2 or 11 falls through to the YELLOW branch.
                return new ProbeStatus("Number of shards can be improved, should be between " + minNbOfShards + " and " + maxNbOfShards + ", is now " + nbShards, ProbeStatus.Health.RED);
            } else if (nbShards < (minNbOfShards) || nbShards > (maxNbOfShards)) {
                return new ProbeStatus("Number of shards can be improved, should be between " + minNbOfShards + " and " + maxNbOfShards + ", is now " + nbShards, ProbeStatus.Health.YELLOW);
            }
        } catch (IOException | ParseException | ESNotConnectedException e) {
            logger.error("Cannot get AS details", e);
            // Connection and parse failures while querying the cluster are logged and reported as
            // RED rather than propagated to the caller.
            return new ProbeStatus("Cannot get information from AS", ProbeStatus.Health.RED);
        }
        return new ProbeStatus("AS status is OK", ProbeStatus.Health.GREEN);
    }

    @Override
    public ProbeSeverity getDefaultSeverity() {
        return ProbeSeverity.HIGH;
    }

    @Override
    public void setConfig(Map<String, Object> config) {
       Probe.super.setConfig(config);
    }
}
