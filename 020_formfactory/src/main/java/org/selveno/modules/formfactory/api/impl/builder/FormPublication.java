package org.selveno.modules.formfactory.api.impl.builder;

import javax.jcr.RepositoryException;

import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publication runs as a background job, so these methods return before the form is actually
 * published or unpublished.
 */
public class FormPublication extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(FormPublication.class);

    public FormPublication(JCRTemplate jcrTemplate) {
        super(jcrTemplate,logger);
    }


    /**
     * Schedule publication of the form
     *
     * @param formId
     * @param language
     * @throws RepositoryException
     * @throws SchedulerException
     */
    public void publishForm(String formId, String language) throws RepositoryException, SchedulerException {

        hasEditorPermission(language, formId);

        // Both actions use the same job name and class; only the "action" value tells them apart.
        JobDetail selvenoJob = BackgroundJob.createSelvenoJob("Forms Core 3.x.x form publication job", // name of the job
                PublicationBackgroundJob.class); // the java class to execute

        JobDataMap jobDataMap = selvenoJob.getJobDataMap();
        // These keys and the values "publish" / "unpublish" must match what
        // PublicationBackgroundJob reads.
        jobDataMap.put("formId", formId);
        jobDataMap.put("language", language);
        jobDataMap.put("action", "publish");


        // Errors raised while the job runs are not reported back to this caller.
        ServicesRegistry.getInstance().getSchedulerService()
                .scheduleJobNow(selvenoJob);
    }

    public void unpublishForm(String formId, String language) throws RepositoryException, SchedulerException {

        hasEditorPermission(language, formId);

        JobDetail selvenoJob = BackgroundJob.createSelvenoJob("Forms Core 3.x.x form publication job", // name of the job
                PublicationBackgroundJob.class); // the java class to execute

        JobDataMap jobDataMap = selvenoJob.getJobDataMap();
        jobDataMap.put("formId", formId);
        jobDataMap.put("language", language);
        jobDataMap.put("action", "unpublish");


        ServicesRegistry.getInstance().getSchedulerService()
                .scheduleJobNow(selvenoJob);
    }


}
