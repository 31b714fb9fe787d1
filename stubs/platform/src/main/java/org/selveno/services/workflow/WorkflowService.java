/*
 * Stand-in of the platform: the workflow service. The workflow engine (jBPM) is a host part that the stand-in does
 * not run, so no workflow is ever running: none is listed and none is aborted. The one workflow it offers,
 * "publish", ends as soon as it starts, by publishing its nodes.
 */
package org.selveno.services.workflow;

import java.util.Map;
import java.util.UUID;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import java.util.List;
import java.util.Locale;

public class WorkflowService {

    private static final WorkflowService INSTANCE = new WorkflowService();

    public static WorkflowService getInstance() {
        return INSTANCE;
    }

    public List<Workflow> getWorkflowsForType(String type, Locale locale) {
        return List.of();
    }

    /** The "publish" workflow for every node; no other type has one. */
    public WorkflowDefinition getPossibleWorkflowForType(JCRNodeWrapper node, boolean checkPermission, String type,
            Locale locale) {
        return "publish".equals(type) ? new WorkflowDefinition("publish", "selveno", "Publish") : null;
    }

    /** Starts the process, which publishes the nodes and ends; answers its id. */
    public String startProcess(List<String> nodeIds, JCRSessionWrapper session, String processKey, String provider,
            Map<String, Object> args, List<String> comments) throws RepositoryException {
        if (!"publish".equals(processKey)) {
            throw new IllegalArgumentException("No workflow " + processKey + " in " + provider);
        }
        JCRPublicationService.getInstance().publish(nodeIds, session.getWorkspace().getName(), "live", false, false,
                comments);
        return UUID.randomUUID().toString();
    }

    public void abortProcess(String processId, String provider) {
        throw new IllegalArgumentException("No running workflow " + processId + " in " + provider);
    }

    /** Whether a workflow of that type runs on the node: never, as the stand-in's processes end as they start. */
    public boolean hasActiveWorkflowForType(JCRNodeWrapper node, String type) {
        return false;
    }
}
