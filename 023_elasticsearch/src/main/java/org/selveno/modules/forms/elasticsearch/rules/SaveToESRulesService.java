/*
 * Copies a form's "savetoesaction" node into the matching form results node in a background job,
 * so the copy runs outside the caller's session. addSaveToESActionToResults only schedules the job
 * and passes the node path under "nodepath". executeSelvenoJob later reads that path in a root
 * system session on "live". It climbs to the enclosing fcnt:form, finds the fcnt:formResults node
 * whose parentForm equals the form identifier, and replaces any earlier copy there. Nothing is
 * copied when there is no form ancestor or no results node.
 */
package org.selveno.modules.forms.elasticsearch.rules;

import java.util.Locale;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create the job to copy the default rules from the source form to the results form
 */
public class SaveToESRulesService extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(org.selveno.modules.forms.elasticsearch.rules.SaveToESRulesService.class);
    /**
     * Child node name that is both read from the form's actions node and written under the results
     * actions node.
     */
    private static final String ACTION_JCR_NAME = "savetoesaction";

    /**
     * Only the path string travels in the job data, so the job reloads the node in its own
     * session. A scheduling failure is logged, not thrown to the caller.
     */
    public void addSaveToESActionToResults(final JCRNodeWrapper node) throws RepositoryException {
        JobDetail jobDetail = BackgroundJob.createSelvenoJob("Copying Elasticsearhc Action Node into Forms Results node", SaveToESRulesService.class);
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        jobDataMap.put("nodepath", node.getPath());
        try {
            ServicesRegistry.getInstance().getSchedulerService().scheduleJobNow(jobDetail);
        } catch (SchedulerException e) {
            logger.error("Cannot schedule copying es action into results for " + node.getPath(), e);
        }
    }

    private SelvenoUser getRootUser() {
        return org.selveno.services.usermanager.SelvenoUserManagerService.getInstance().lookupRootUser().getSelvenoUser();
    }

    @Override
    public void executeSelvenoJob(final JobExecutionContext jobExecutionContext) throws Exception {
        // Runs as the root user with a system session in the "live" workspace and English locale,
        // so the lookups below do not depend on the scheduling user's permissions.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(getRootUser(), "live", Locale.ENGLISH, new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {

                // Find new copied action node
                JCRNodeWrapper actionNode = session.getNode(jobExecutionContext.getJobDetail().getJobDataMap().getString("nodepath"));

                // Retrieve the Form root node
                JCRNodeWrapper form = JCRContentUtils.getParentOfType(actionNode, "fcnt:form");
                // If the action node has no fcnt:form ancestor, the job ends without changes.
                if (form != null) {
                    // Retrieve actions for the form
                    JCRNodeWrapper actionsNode = form.getNode("actions");
                    // Get the results part of the form
                    QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
                    // Results nodes are linked to their form only through the parentForm property,
                    // which holds the form's identifier.
                    Query q = queryManager.createQuery("SELECT * FROM [fcnt:formResults] AS child WHERE child.[parentForm] = '" + form.getIdentifier() + "'", Query.JCR_SQL2);
                    NodeIterator ni = q.execute().getNodes();
                    // If the form results node exist, proceed
                    if (ni.hasNext()) {
                        // Only the first matching results node is used; any further matches are
                        // ignored.
                        JCRNodeWrapper resultForm = (JCRNodeWrapper) ni.nextNode();
                        // The lock is the static logger, so every job in this JVM queues here and
                        // two runs cannot interleave their remove and copy steps.
                        synchronized (logger) {
                            JCRNodeWrapper resultActionsNode = resultForm.getNode("actions");
                            // JCR getNode throws PathNotFoundException if the form's actions node
                            // has no savetoesaction child, which aborts the job.
                            JCRNodeWrapper actionToCopy = actionsNode.getNode(ACTION_JCR_NAME);
                            // When a node exist within the results form copy (if the form is re-saved) remove it
                            if (resultActionsNode.hasNode(ACTION_JCR_NAME)) {
                                JCRNodeWrapper previouslySaved = resultActionsNode.getNode(ACTION_JCR_NAME);
                                previouslySaved.remove();
                                // The removal is saved before copying because Workspace.copy works
                                // on persisted workspace state, where the old node would still
                                // occupy the target name.
                                session.save();
                            }
                            // Copy original action and save.
                            String targetLocation = resultActionsNode.getPath() + "/" + ACTION_JCR_NAME;
                            session.getWorkspace().copy(actionToCopy.getPath(), targetLocation);
                            session.save();
                        }
                    }
                }
                return null;
            }
        });

    }


}
