package org.selveno.modules.remotepublish;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;

/**
 * Journals the live nodes of data "uuids" anew for the configurations of data "configurationNames", so that the next
 * publication sends them whole (with their sub-pages when "recreateSubPages", keeping the target's user-generated
 * content when "preserveUGC").
 */
public class RecreateContentEntriesJob extends BackgroundJob {

    @Override
    @SuppressWarnings("unchecked")
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        JobDataMap data = jobExecutionContext.getJobDetail().getJobDataMap();
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, session -> {
            List<JCRNodeWrapper> nodes = new ArrayList<>();
            for (String uuid : (Collection<String>) data.get("uuids")) {
                nodes.add(session.getNodeByIdentifier(uuid));
            }
            try {
                JournalService.getInstance().deleteAndRecreateNodes(nodes,
                        (Collection<String>) data.get("configurationNames"), data.getBoolean("recreateSubPages"),
                        data.getBoolean("preserveUGC"));
            } catch (java.io.IOException e) {
                throw new javax.jcr.RepositoryException(e);
            }
            return null;
        });
    }
}
