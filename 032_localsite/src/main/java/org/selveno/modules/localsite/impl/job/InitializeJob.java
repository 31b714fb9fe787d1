/*
 * Runs the creation of a localized copy as a background job. createInitializeJob first checks the
 * master and target nodes in a system session, then puts its arguments into the job data map under
 * the shared keys. Later, executeSelvenoJob reads those values back and passes them to
 * LocalSiteService.createLocalizedCopy inside another system session. The data map is the only
 * state the two methods share, so they must agree on every key and on the type of each stored
 * value.
 */
package org.selveno.modules.localsite.impl.job;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.modules.localsite.UpdateStrategy;
import org.selveno.modules.localsite.impl.LocalSiteUtils;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

public class InitializeJob extends BackgroundJob {

    /**
     * Keys shared by createInitializeJob and executeSelvenoJob.
     */
    public static final String MASTER_PATH = "masterPath";
    public static final String TARGET_PATH = "targetPath";
    public static final String ORDER_BEFORE = "orderBefore";
    public static final String STRATEGY = "strategy";
    public static final String ALL_SUB_TREE = "allSubTree";
    public static final String LANGUAGES = "languages";
    public static final String OVERRIDE = "override";

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        LocalSiteService localSiteService = BundleUtils.getOsgiService(LocalSiteService.class, null);
        JobDetail jobDetail = jobExecutionContext.getJobDetail();
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // The OSGi service and the job data are fetched before the system session opens, and the
        // callback's true result is not used by this method.
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // The STRATEGY text is turned back into the enum with valueOf, LANGUAGES is cast back
            // to the Set stored as is, and getBoolean reads the two Boolean flags that
            // createInitializeJob put in.
            localSiteService.createLocalizedCopy(
                    jobDataMap.getString(MASTER_PATH),
                    jobDataMap.getString(TARGET_PATH),
                    jobDataMap.getString(ORDER_BEFORE),
                    UpdateStrategy.valueOf(jobDataMap.getString(STRATEGY)),
                    (Set<String>) jobDataMap.get(LANGUAGES),
                    jobDataMap.getBoolean(ALL_SUB_TREE),
                    jobDataMap.getBoolean(OVERRIDE));
            return true;
        });
    }

    public static JobDetail createInitializeJob(
            String master,
            String target,
            final String orderBefore,
            UpdateStrategy strategy,
            final Set<String> languages,
            boolean allSubTree,
            boolean override) throws RepositoryException {

        // validate
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // Both lookups and validate run before any job data is built, so a missing path or an
            // exception from validate ends the call without creating a job.
            JCRNodeWrapper masterNode = session.getNode(master);
            JCRNodeWrapper targetNode = session.getNode(target);
            LocalSiteUtils.validate(masterNode, targetNode, languages, allSubTree, override);
            return null;
        });
        Map<String,Object> jobData = new HashMap<>();
        jobData.put(MASTER_PATH, master);
        jobData.put(TARGET_PATH, target);
        jobData.put(ORDER_BEFORE, orderBefore);
        jobData.put(ALL_SUB_TREE, allSubTree);
        // The strategy is stored as text rather than as the enum. executeSelvenoJob rebuilds it
        // with UpdateStrategy.valueOf, which throws IllegalArgumentException for any text that is
        // not a constant name.
        jobData.put(STRATEGY, strategy.toString());
        jobData.put(LANGUAGES, languages);
        jobData.put(OVERRIDE, override);
        JobDetail job = BackgroundJob.createSelvenoJob("Initialize localized copy", InitializeJob.class);
        job.getJobDataMap().putAll(jobData);
        return job;
    }

}
