/*
 * Runs the admin jobs against one shared host and checks what each does to the Elasticsearch
 * indices. These jobs are site removal, node and tree reindexing, full reindexing with an alias
 * swap, and the sizing queries with the health probe. Each test indexes its own site (gamma,
 * delta, epsilon or zeta) through indexSite, so each has two page documents. count matches on
 * jgql:originSite, so one test's documents do not change another test's counts. The work runs
 * asynchronously, so each test polls with waitUntil.
 */
package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.count;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.es;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.esService;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.indexSite;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.system;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.waitUntil;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.probe.ASProbe;
import org.selveno.modules.augmentedsearch.service.models.Site;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.settings.indextemplate.IndexTemplateUtility;
import org.selveno.modules.sam.ProbeStatus;
import org.selveno.osgi.BundleUtils;

/** The admin jobs past their licence check: the services and jobs that the admin GraphQL fields run. */
class AdminJobsIT {

    /**
     * The host and the connection are started once for all tests in this class.
     */
    @BeforeAll
    static void start() throws Exception {
        BehindTheLicenceCheck.start();
    }

    @Test
    void removeSiteTakesItsDocumentsOutOfTheIndices() throws Exception {
        indexSite("gamma");
        // removeSite past its check: the mixin goes, then the site's RemoveSiteJob
        system(session -> {
            // The mixin is removed and saved before removeSite runs, so the site is no longer
            // marked indexable while its documents are deleted.
            session.getNode("/sites/gamma").removeMixin("jmix:augmentedSearchIndexableSite");
            session.save();
            return null;
        });
        esService().removeSite("/sites/gamma");
        // The removal job runs in the background, so the test polls until the read alias holds no
        // gamma documents.
        waitUntil("the site's documents removed", () -> count("gamma") == 0);
        assertTrue(!esService().getIndexedSites().containsKey("gamma"));
    }

    @Test
    void startNodeIndexPutsANodeBackInTheIndex() throws Exception {
        indexSite("delta");
        // The delete goes through the write alias with refresh=true, so the read alias sees zero
        // documents at once. Both aliases point to the same index, as the full-reindex test
        // checks.
        es("POST", "/selveno__en__write/_delete_by_query?refresh=true", "{\"query\":{\"match\":{\"jgql:originSite\":\"delta\"}}}");
        assertEquals(0, count("delta"));
        // startNodeIndex(nodePaths, EDIT, inclDescendants) past its check: the operations NodeReindexAsyncJob queues
        ESIndexOperations page = new ESIndexOperations("default");
        // Following references is turned off, so no referenced nodes are indexed as well and the
        // expected counts stay at 1 and then 2.
        page.setFollowReferences(false);
        // NODE_INDEX on the home page alone brings back one of delta's two documents.
        page.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_INDEX, "/sites/delta/home"));
        esService().produceAsynchronousOperations(page);
        waitUntil("the page indexed", () -> count("delta") == 1);
        ESIndexOperations tree = new ESIndexOperations("default");
        tree.setFollowReferences(false);
        // TREE_INDEX from the site root covers both pages, so the count rises to 2.
        tree.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.TREE_INDEX, "/sites/delta"));
        esService().produceAsynchronousOperations(tree);
        waitUntil("the tree indexed", () -> count("delta") == 2);
    }

    @Test
    void fullReindexMovesTheAliasesToNewIndices() throws Exception {
        indexSite("epsilon");
        // The alias GET answers an object keyed by index name, so its first key is the index
        // currently behind the read alias.
        String before = es("GET", "/_alias/selveno__en__read", null).keys().next();
        // startIndex without sites: the FullReindexJob
        esService().fullReIndexUsingJob(null, true);
        // Both conditions must hold: the alias has left the old index, and epsilon's two pages are
        // readable from the new one.
        waitUntil("the read alias on new indices", () -> !es("GET", "/_alias/selveno__en__read", null).has(before)
                && count("epsilon") == 2);
        String after = es("GET", "/_alias/selveno__en__read", null).keys().next();
        assertNotEquals(before, after);
        // The write alias must follow the read alias to the same new index.
        assertTrue(es("GET", "/_alias/selveno__en__write", null).has(after));
        // Deleting the old index happens after the swap; a GET on a missing index answers a JSON
        // body with status 404.
        waitUntil("the old index deleted", () -> es("GET", "/" + before, null).getInt("status") == 404);
        Site site = esService().getIndexedSites().get("epsilon");
        // The indexation end must not be earlier than its start; the message prints both dates if
        // it is.
        assertTrue(!site.getIndexationEnd().before(site.getIndexationStart()),
                site.getIndexationStartDate() + " " + site.getIndexationEndDate());
    }

    @Test
    void sizingQueriesReadTheClusterAndTheTemplates() throws Exception {
        indexSite("zeta");
        ESSettingsService settings = BundleUtils.getOsgiService(ESSettingsService.class, null);
        // indexSizes, and what optimal/currentShardConfiguration compute from
        Map<String, Long> sizes = IndexTemplateUtility.getIndexSizes(settings);
        // Sizes are keyed by index name, and at least one English index must exist once zeta is
        // indexed.
        assertTrue(sizes.keySet().stream().anyMatch(index -> index.startsWith("selveno__en__")), sizes.toString());
        // The test cluster is a single Elasticsearch node.
        assertEquals(1, IndexTemplateUtility.getNumberOfDataNodes(settings.getElasticRestHighLevelClient()));
        assertTrue(IndexTemplateUtility.getTotalAvailableHeap(settings.getElasticRestHighLevelClient()) > 0);
        // auto shards and replicas (-1): one shard, no replica on a single node
        assertEquals(1, IndexTemplateUtility.getNumberOfShardsFromTemplate(settings.getElasticRestHighLevelClient()));
        assertEquals(0, IndexTemplateUtility.getNumberOfReplicasFromTemplate(settings.getElasticRestHighLevelClient()));
        // the health probe: one shard is within the plan
        assertEquals(ProbeStatus.Health.GREEN, new ASProbe().getStatus().getHealth());
    }
}
