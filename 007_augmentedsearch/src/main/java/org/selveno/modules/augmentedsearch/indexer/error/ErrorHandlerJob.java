package org.selveno.modules.augmentedsearch.indexer.error;

import java.util.List;
import java.util.Map;

import org.selveno.osgi.BundleUtils;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobExecutionContext;

/**
 * <p>
 * Allows to schedule an error recording in one go. This operation is done asynchronously so it doesn't block the
 * caller.
 * </p>
 *
 */
public class ErrorHandlerJob extends BackgroundJob {
    /**
     * Passes the merged "errors" map from ErrorHandlerImpl to recordErrors. If no ErrorHandler
     * service is available, the errors are dropped without any log.
     */
    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        Map<String, List<String>> m = (Map<String, List<String>>) jobExecutionContext.getJobDetail().getJobDataMap().get("errors");
        ErrorHandler eh = BundleUtils.getOsgiService(ErrorHandler.class, null);
        if (eh != null) {
            eh.recordErrors(m);
        }
    }
}
