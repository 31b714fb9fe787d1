package org.selveno.modules.elasticsearch.indexer;

import org.quartz.JobExecutionContext;
import org.selveno.modules.elasticsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.scheduler.BackgroundJob;

/**
 * Background job of a full re-index: it hands one FULL_REINDEX operation to the indexing queue of the service.
 */
public class ReindexJob extends BackgroundJob {

    @Override
    public void executeSelvenoJob(JobExecutionContext context) throws Exception {
        ESIndexOperations operations = new ESIndexOperations("default");
        operations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.FULL_REINDEX));
        ((ESService) SpringContextSingleton.getBeanInModulesContext("esService")).produceAsynchronIndexation(operations);
    }
}
