/*
 * Reads the node identifier and the set of live languages from the job's data map. It then
 * publishes that node from the default workspace to live in those languages through
 * JCRPublicationService, passing a false flag and an empty list.
 */
package org.selveno.modules.marketingfactory.jobs;

import java.util.ArrayList;
import java.util.Set;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.scheduler.BackgroundJob;

/**
 * Publishes the node of the job data (nodeIdentifier) in the site's live languages (siteLiveLanguages), without
 * workflow.
 */
public class PublicationBackgroundJob extends BackgroundJob {

    @Override
    @SuppressWarnings("unchecked")
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        // An unchecked cast: the data map must hold a Set of language codes under this key.
        Set<String> activeLiveLanguages = (Set<String>) jobDataMap.get("siteLiveLanguages");
        String nodeIdentifier = jobDataMap.getString("nodeIdentifier");
        JCRPublicationService.getInstance().publishByMainId(nodeIdentifier, "default", "live", activeLiveLanguages, false, new ArrayList<>());
    }
}
