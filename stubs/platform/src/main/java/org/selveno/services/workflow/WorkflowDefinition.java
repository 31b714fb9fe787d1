/* Stand-in of the platform: a workflow that can be started (its key, its engine, its name for users). */
package org.selveno.services.workflow;

public interface WorkflowDefinition {

    String getKey();

    String getProvider();

    String getDisplayName();
}
