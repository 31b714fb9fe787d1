/*
 * Saves one form submission to Elasticsearch as a scheduled background job. It reads the
 * submission, index settings, user data and locale from the job data map. It then opens a
 * live-workspace session as root to create the form's indices, rebuild its labels with
 * LabelsHandler and store the submission with ResultsHandler, timing the whole run.
 */
package org.selveno.modules.forms.elasticsearch.storage;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.elasticsearch.client.RestHighLevelClient;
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

        // When the bean is missing the job does nothing, not even the timing log.
        final FormESStorageService service = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        if (service != null) {
            final JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
            final String formUUID = jobDataMap.getString("formUUID");

            StopWatch watch = new StopWatch("store-form-in-elasticsearch");
            watch.start(String.format("Store form: %s", formUUID));

            // The job data map holds plain maps; ESIndex and SubmissionData are rebuilt from them,
            // so the keys must match what their map constructors read.
            final Map<String, List<String>> parameters = (Map<String, List<String>>) jobDataMap.get("parameters");
            final String connectionName = jobDataMap.getString("esConnectionName");
            final RestHighLevelClient esConnection = service.getElasticsearchConnection(connectionName);
            final ESIndex labelIndex = new ESIndex((Map) jobDataMap.get("labelsIndex"));
            final ESIndex submissionsIndex = new ESIndex((Map) jobDataMap.get("submissionsIndex"));
            final ESIndex uploadsIndex = new ESIndex((Map) jobDataMap.get("uploadsIndex"));
            final ResultsHandler.SubmissionData submissionData = new ResultsHandler.SubmissionData((Map<String,Object>) jobDataMap.get("submissionData"));
            final String username = jobDataMap.getString("username");
            final Locale locale = (Locale) jobDataMap.get("locale");

            SelvenoUser selvenoUser = SelvenoUserManagerService.getInstance().lookup("root").getSelvenoUser();
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(selvenoUser, "live", locale, new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    // Nothing is stored when no form is returned for the UUID.
                    final JCRNodeWrapper form = session.getNodeByUUID(formUUID);
                    if (form != null) {
                        try {
                            // Order matters: the indices exist before labels are written, and
                            // labels are updated before the submission is indexed. updateLabels
                            // opens its own root session inside this one.
                            service.createIndicesForForm(esConnection, formUUID);
                            LabelsHandler.updateLabels(esConnection, labelIndex, formUUID, locale);
                            ResultsHandler.storeResults(esConnection, form, submissionsIndex, uploadsIndex, submissionData, username, parameters);
                        } catch (Exception e) {
                            logger.error("Failed saving to elasticsearch in background", e);
                        }
                    }
                    return null;
                }
            });

            // Stopping and logging the watch also runs after a caught failure, as long as the
            // service was found.
            watch.stop();
            logger.info("{}", watch.prettyPrint());
            logger.debug("Finish storing form in elasticsearch");
        }
    }
}
