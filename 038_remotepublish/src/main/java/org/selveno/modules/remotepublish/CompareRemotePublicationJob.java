/*
 * Quartz background job that runs a content comparison. It reads a node identifier under rpId and
 * a collection of ids from the job data map. It resolves that node in the default workspace with
 * the current user's session, then hands both to RemotePublicationService.executeComparison.
 * CheckCompareJobAction detects running comparisons by looking for instant triggers whose names
 * start with this class's simple name.
 */
package org.selveno.modules.remotepublish;

import java.util.Collection;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

/**
 * Job to register compare content between local and remote site
 * 
 *
 */
public class CompareRemotePublicationJob extends BackgroundJob {

    public static final String RP_ID = "rpId";
    public static final String IDS = "ids";

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        RemotePublicationService remotePublicationService = RemotePublicationService.getInstance();
        
        JobDetail jobDetail = jobExecutionContext.getJobDetail();
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("default", null);
        JCRNodeWrapper rpNode = session.getNodeByIdentifier((String) jobDataMap.get(RP_ID));

        remotePublicationService.executeComparison(rpNode, (Collection<String>) jobDataMap.get(IDS));
    }
}
