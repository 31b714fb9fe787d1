/*
 * Scheduled background job: on each run it opens a JCR system session and asks the modules'
 * notificationsService bean to register overdue tasks, the step logged as collection for
 * docspace-overduetask activity creation. A start message and a finish message are logged at info
 * level around the callback.
 */
package org.selveno.modules.docspace.notifications;

import javax.jcr.RepositoryException;

import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverDueTaskCollectionJob extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(OverDueTaskCollectionJob.class);

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        logger.info("Beginning overdue tasks collection for 'docspace-overduetask' activity creation.");

        JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                // The bean is fetched by name from the modules Spring context on every run rather
                // than being injected into the job.
                NotificationsService notificationsService =
                        (NotificationsService) SpringContextSingleton.getBeanInModulesContext("notificationsService");
                notificationsService.registerOverDueTasks(session);

                return null;
            }
        });

        logger.info("Finished overdue tasks collection for 'docspace-overduetask' activity creation.");
    }

}
