/*
 * Quartz background job that writes one form submission to Elasticsearch. It looks up the
 * FormESStorageService bean, then rebuilds from the job data map the connection, the three index
 * descriptions, the submission data, parameters, username and locale. Next it opens a root system
 * session on the live workspace and, for the form named by formUUID, creates its indices, rewrites
 * its labels and stores the submission, in that order. Failures inside that sequence are logged
 * and do not fail the job, and the elapsed time is logged at info level.
 */
package org.selveno.modules.formfactory.elasticsearch.storage;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.elasticsearch.client.transport.TransportClient;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class SaveToElasticsearchBackgroundJob extends BackgroundJob {

    private static final Logger logger = LoggerFactory.getLogger(SaveToElasticsearchBackgroundJob.class);

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        logger.debug("Start storing form in elasticsearch");
        final FormESStorageService service = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        // Without the storage service bean, the job does nothing and logs no timing.
        if (service != null) {
            JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
            final String formUUID = jobDataMap.getString("formUUID");
            StopWatch watch = new StopWatch("store-form-in-elasticsearch");
            watch.start(String.format("Store form: %s", formUUID));
            // The job data keys read here must match those written by the code that schedules this
            // job; parameters comes from an unchecked cast of the stored map.
            final Map<String, List<String>> parameters = (Map<String, List<String>>) jobDataMap.get("parameters");
            String connectionName = jobDataMap.getString("esConnectionName");
            final TransportClient esConnection = service.getElasticsearchConnection(connectionName);
            final ESIndex labelIndex = new ESIndex((Map) jobDataMap.get("labelsIndex"));
            final ESIndex submissionsIndex = new ESIndex((Map) jobDataMap.get("submissionsIndex"));
            final ESIndex uploadsIndex = new ESIndex((Map) jobDataMap.get("uploadsIndex"));
            final ResultsHandler.SubmissionData submissionData = new ResultsHandler.SubmissionData((Map) jobDataMap.get("submissionData"));
            final String username = jobDataMap.getString("username");
            final Locale locale = (Locale) jobDataMap.get("locale");
            // Root is looked up by name here, whereas LabelsHandler uses lookupRootUser.
            SelvenoUser selvenoUser = SelvenoUserManagerService.getInstance().lookup("root").getSelvenoUser();
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(selvenoUser, "live", locale, new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRNodeWrapper form = session.getNodeByUUID(formUUID);
                    if (form != null) {
                        try {
                            // Indices are created before labels and results are written. An
                            // exception at any step skips the remaining steps and is only logged.
                            service.createIndicesForForm(esConnection, formUUID);
                            LabelsHandler.updateLabels(esConnection, labelIndex, formUUID, locale);
                            ResultsHandler.storeResults(esConnection, form, submissionsIndex, uploadsIndex,
                                    submissionData, username, parameters);
                        } catch (Exception e) {
                            logger.error("Failed saving to elasticsearch in background", e);
                        }
                    }
                    return null;
                }
            });
            // The timing also covers failed attempts, because exceptions from the three steps are
            // caught inside the callback.
            watch.stop();
            logger.info("{}", watch.prettyPrint());
            logger.debug("Finish storing form in elasticsearch");
        }
    }
}
