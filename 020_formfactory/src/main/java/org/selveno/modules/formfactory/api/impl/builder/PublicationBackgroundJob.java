package org.selveno.modules.formfactory.api.impl.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.PublicationInfo;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.utils.LanguageCodeConverters;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job used to publish or unpublish a form including all its attached fields.
 *
 */
public class PublicationBackgroundJob extends BackgroundJob {

    public final static Logger logger = LoggerFactory.getLogger(PublicationBackgroundJob.class);

    /**
     * Job data keys. The scheduler must supply all three as strings.
     */
    public static final String LANGUAGE = "language";
    public static final String FORM_ID = "formId";
    public static final String ACTION = "action";

    public static final String PUBLISH = "publish";
    public static final String UN_PUBLISH = "unpublish";


    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
        final String language = (String) jobDataMap.get(LANGUAGE);
        String formId = (String) jobDataMap.get(FORM_ID);
        String action = (String) jobDataMap.get(ACTION);
        // Only action is validated. Without it the job logs and ends, publishing nothing. A
        // missing language or formId is not checked here.
        if (StringUtils.isEmpty(action)) {
            logger.error("'action' parameter not set for publication background job [FORM - {}]", formId);
            return;
        }
        Locale locale = LanguageCodeConverters.getLocaleFromCode(language);
        JCRTemplate jcrTemplate = JCRTemplate.getInstance();

        // System sessions for both workspaces in the job's locale. They are refreshed after
        // publishing.
        JCRSessionWrapper defaultSession = jcrTemplate.getSessionFactory().getCurrentSystemSession("default", locale, locale);
        JCRSessionWrapper liveSession = jcrTemplate.getSessionFactory().getCurrentSystemSession("live", locale, locale);
        JCRPublicationService ps = JCRPublicationService.getInstance();
        HashSet<String> languages = new HashSet<>(Arrays.asList(language));
        // Any action other than publish or unpublish matches no case and does nothing.
        switch (action) {
            case PUBLISH:
                // Publication info for the form is gathered from default to live for the single
                // job language only.
                List<PublicationInfo> publicationInfo = ps.getPublicationInfo(formId, languages, false, true, true, "default", "live");
                ps.publishByInfoList(publicationInfo, "default", "live", false, null);
                // refresh(false) drops pending changes and reloads, so both sessions see the newly
                // published state.
                defaultSession.refresh(false);
                liveSession.refresh(false);
                break;
            case UN_PUBLISH:
                publicationInfo = ps.getPublicationInfo(formId, languages, false, true, true, "default", "live");
                List<String> uuids = new ArrayList<>();
                for (PublicationInfo info: publicationInfo) {
                    // Every uuid from all infos is collected, so the form and the nodes reported
                    // with it are unpublished together.
                    uuids.addAll(info.getAllUuids());
                }
                ps.unpublish(uuids, false);
                break;
        }

    }

}
