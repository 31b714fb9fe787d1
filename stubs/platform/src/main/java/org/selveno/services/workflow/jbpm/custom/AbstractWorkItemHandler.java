/* Stand-in of the platform: the base of the platform's jBPM work-item handlers (steps of a workflow). */
package org.selveno.services.workflow.jbpm.custom;

import org.kie.api.runtime.process.WorkItemHandler;

public abstract class AbstractWorkItemHandler implements WorkItemHandler {
}
