/*
 * Supplies HK2 with the WorkflowService returned by SpringBeansAccess.getInstance() on every
 * provide call; the empty dispose releases nothing when HK2 discards an instance.
 */
package org.selveno.modules.formfactory.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.formfactory.api.SpringBeansAccess;
import org.selveno.services.workflow.WorkflowService;

public class WorkflowServiceFactory implements Factory<WorkflowService> {
    @Override
    public WorkflowService provide() {
        return SpringBeansAccess.getInstance().getWorkflowService();
    }

    @Override
    public void dispose(WorkflowService workflowService) {

    }
}
