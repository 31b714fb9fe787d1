package org.selveno.modules.augmentedsearch.indexer;

import java.util.Map;

import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;

/**
 * Class for grouping common logic between the ESIndexerNode handlers.
 *
 * @see ESIndexer
 * @see ESIndexerNodeAddedOrUpdatedHandler
 */
class ESIndexerNodeHandler {

    protected ESIndexerNodeHandler() {
    }

    /**
     * Queues a scripted upsert of the stored script updateSelvenoNode on the hit's own index and id.
     * scriptedUpsert runs the script even when the document is missing, and conflicts are retried
     * as configured by the service.
     */
    protected static void runUpdateScript(ESIndexer esIndexer, SearchHit hit, Map<String, Object> params) {
        Script updateScript = new Script(ScriptType.STORED, null, "updateSelvenoNode", params);
        UpdateRequest request = new UpdateRequest()
                .index(hit.getIndex())
                .id(hit.getId())
                .scriptedUpsert(true)
                .script(updateScript)
                .upsert()
                .retryOnConflict(esIndexer.getService().getRetryOnConflict());
        esIndexer.getBulkProcessor().add(request);
    }

}
