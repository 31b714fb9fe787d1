package org.selveno.modules.remotepublish;

import org.quartz.JobExecutionContext;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.scheduler.BackgroundJob;

/**
 * Rebuilds the journal of a site (data SITE_PATH) from its live content, when remote publication is turned on for it.
 */
public class RecreateJournalJob extends BackgroundJob {

    public static final String SITE_PATH = "sitePath";

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        String sitePath = jobExecutionContext.getJobDetail().getJobDataMap().getString(SITE_PATH);
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, session -> {
            try {
                JournalService.getInstance().recreateSiteLog((JCRSiteNode) session.getNode(sitePath));
            } catch (java.io.IOException e) {
                throw new javax.jcr.RepositoryException(e);
            }
            return null;
        });
    }
}
