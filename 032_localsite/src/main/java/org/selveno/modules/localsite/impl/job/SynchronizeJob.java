/*
 * Runs a localized-copy synchronization as a background job in one of two modes: by a master path
 * plus a collection of local copy roots, or by a single local copy path. Each createSynchronizeJob
 * overload checks node types in a system session, then fills only its own keys in the job data
 * map. executeSelvenoJob chooses which LocalSiteService.synchronize call to make by whether
 * LOCAL_PATH is present in that map.
 */
package org.selveno.modules.localsite.impl.job;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.ConstraintViolationException;

import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

public class SynchronizeJob extends BackgroundJob {

    public static final String MASTER_PATH = "masterPath";
    public static final String LOCAL_ROOTS = "localRoots";
    public static final String LOCAL_PATH = "localPath";
    public static final String ALL_SUB_TREE = "allSubTree";

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        LocalSiteService localSiteService = BundleUtils.getOsgiService(LocalSiteService.class, null);
        JobDetail jobDetail = jobExecutionContext.getJobDetail();
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // Only the single-path overload sets LOCAL_PATH. For jobs built by the roots overload,
            // getString therefore returns null and the else branch runs.
            if (jobDataMap.getString(LOCAL_PATH) != null) {
                localSiteService.synchronize(
                        jobDataMap.getString(LOCAL_PATH),
                        jobDataMap.getBoolean(ALL_SUB_TREE));
            }
            else {
                localSiteService.synchronize(
                        jobDataMap.getString(MASTER_PATH),
                        (Collection<String>) jobDataMap.get(LOCAL_ROOTS),
                        jobDataMap.getBoolean(ALL_SUB_TREE));
            }
            return true;
        });
    }

    public static JobDetail createSynchronizeJob(String masterPath, Collection<String> localRoots, boolean allSubTree) throws RepositoryException {
        // validate
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // Every root must have the type locmix:localizedCopyRoot, a stricter test than the
            // locmix:localizedCopy check in the other overload. The first failing root stops the
            // loop with an exception, and no job is built. An empty collection passes with nothing
            // checked, and masterPath itself is never looked up here.
            for (String localRoot : localRoots) {
                JCRNodeWrapper localNode = session.getNode(localRoot);
                if (!localNode.isNodeType("locmix:localizedCopyRoot")) {
                    throw new ConstraintViolationException("Node is not the root of a localized copy : " + localRoot);
                }
            }
            return null;
        });
        Map<String, Object> jobData = new HashMap<>();
        jobData.put(MASTER_PATH, masterPath);
        // The collection is stored as a plain object and cast back in executeSelvenoJob.
        jobData.put(LOCAL_ROOTS, localRoots);
        jobData.put(ALL_SUB_TREE, allSubTree);
        JobDetail job = BackgroundJob.createSelvenoJob("Synchronize localized copy", SynchronizeJob.class);
        job.getJobDataMap().putAll(jobData);
        return job;
    }

    public static JobDetail createSynchronizeJob(String localPath, boolean allSubTree) throws RepositoryException {

        // validate
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper localNode = session.getNode(localPath);
            // Any localized copy node passes this check, whether or not it is the root of its
            // copy.
            if (!localNode.isNodeType("locmix:localizedCopy")) {
                throw new ConstraintViolationException("Target node " + localPath + " is not a localized copy");
            }
            return null;
        });
        Map<String,Object> jobData = new HashMap<>();
        // MASTER_PATH and LOCAL_ROOTS stay unset, and the presence of LOCAL_PATH is what steers
        // executeSelvenoJob to the single-path synchronize call.
        jobData.put(LOCAL_PATH, localPath);
        jobData.put(ALL_SUB_TREE, allSubTree);
        JobDetail job = BackgroundJob.createSelvenoJob("Synchronize localized copy", SynchronizeJob.class);
        job.getJobDataMap().putAll(jobData);
        return job;

    }

}
