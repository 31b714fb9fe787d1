/*
 * Background job that publishes one node from the default workspace to live, in the site's live
 * languages. It takes the node identifier and the languages from the job data map.
 * siteLiveLanguages must be a Set of strings and nodeIdentifier a string; a value of another type
 * makes the cast throw ClassCastException.
 */
package org.selveno.modules.jexperience.jobs;

import java.util.ArrayList;
import java.util.Set;

import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.utils.LanguageCodeConverters;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class PublicationBackgroundJob extends BackgroundJob {
    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        Set<String> activeLiveLanguages = (Set<String>) jobDataMap.get("siteLiveLanguages");
        String defaultLanguage = (String) jobDataMap.get("siteDefaultLanguage");
        LanguageCodeConverters.getLocaleFromCode(defaultLanguage);
        String nodeId = (String) jobDataMap.get("nodeIdentifier");
        JCRPublicationService publicationService = JCRPublicationService.getInstance();
        publicationService.publishByMainId(nodeId, "default", "live", activeLiveLanguages, false, new ArrayList<>());
    }
}
