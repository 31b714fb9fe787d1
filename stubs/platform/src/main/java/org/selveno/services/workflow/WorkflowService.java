/*
 * Stand-in of the platform: the workflow service. The workflow engine (jBPM) is a host part that the stand-in does
 * not run, so no workflow is ever running: none is listed and none is aborted.
 */
package org.selveno.services.workflow;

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

    public void abortProcess(String processId, String provider) {
        throw new IllegalArgumentException("No running workflow " + processId + " in " + provider);
    }
}
