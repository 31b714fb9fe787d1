/*
 * Removes one form identifier, read from the job data key formId, from the rememberedForms
 * property of every node with the fcmix:formsRemembered mixin. The default workspace is handled
 * first and then live, each in its own system session with one query pass and one save.
 */
package org.selveno.modules.forms.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.query.Query;

import org.quartz.JobExecutionContext;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;

/**
 * Drops a form (job data "formId") from the forms that users are remembered to have submitted (rememberedForms),
 * in both workspaces.
 */
public class RemoveRememberedFormJob extends BackgroundJob {

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        String formId = jobExecutionContext.getJobDetail().getJobDataMap().getString("formId");
        for (String workspace : new String[] {"default", "live"}) {
            JCRTemplate.getInstance().doExecuteWithSystemSession(null, workspace, session -> {
                NodeIterator users = session.getWorkspace().getQueryManager().createQuery(
                        "SELECT * FROM [fcmix:formsRemembered]", Query.JCR_SQL2).execute().getNodes();
                while (users.hasNext()) {
                    JCRNodeWrapper user = (JCRNodeWrapper) users.nextNode();
                    if (user.hasProperty("rememberedForms")) {
                        // The stored text is split on single whitespace characters. remove drops
                        // only the first equal entry, and the property is rewritten only when such
                        // an entry was found.
                        List<String> kept = new ArrayList<>(Arrays.asList(user.getPropertyAsString("rememberedForms").split("\\s")));
                        if (kept.remove(formId)) {
                            user.setProperty("rememberedForms", kept.toArray(new String[0]));
                        }
                    }
                }
                // One save per workspace commits all users' changes together, so the default
                // workspace is already saved before live is queried.
                session.save();
                return null;
            });
        }
    }
}
