/*
 * HK2 factory for WorkflowService. provide reads the service from the SpringBeansAccess singleton
 * on every call, and dispose leaves the instance untouched.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.workflow.WorkflowService;

public class WorkflowServiceFactory implements Factory<WorkflowService> {

    @Override
    public WorkflowService provide() {
        return SpringBeansAccess.getInstance().getWorkflowService();
    }

    @Override
    public void dispose(WorkflowService workflowService) {
        // no action
    }
}
