/*
 * Stand-in of the platform: the workflow service. The workflow engine (jBPM) is a host part that the stand-in does
 * not run, so no workflow is ever running: none is listed and none is aborted.
 */
package org.selveno.services.workflow;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

public class WorkflowService {

    private static final WorkflowService INSTANCE = new WorkflowService();

    public static WorkflowService getInstance() {
        return INSTANCE;
    }

    public List<Workflow> getWorkflowsForType(String type, Locale locale) {
        return List.of();
    }

    public void abortProcess(String processId, String provider) {
        throw new IllegalArgumentException("No running workflow " + processId + " in " + provider);
    }

    /** Whether a workflow of that type runs on the node: never, as the stand-in runs no workflow engine. */
    public boolean hasActiveWorkflowForType(JCRNodeWrapper node, String type) {
        return false;
    }

    /** The workflow for that action on the node; null, since the stand-in runs no workflow engine. */
    public WorkflowDefinition getPossibleWorkflowForType(JCRNodeWrapper node, boolean checkPermission, String type,
            Locale locale) {
        return null;
    }

    public String startProcess(List<String> nodeIds, JCRSessionWrapper session, String processKey, String provider,
            Map<String, Object> args, List<String> comments) {
        throw new IllegalArgumentException("No workflow " + processKey + " in " + provider);
    }
}
