/* Stand-in of the platform: a workflow that can be started on nodes. */
package org.selveno.services.workflow;

public class WorkflowDefinition {

    private final String key;
    private final String provider;
    private final String displayName;

    public WorkflowDefinition(String key, String provider, String displayName) {
        this.key = key;
        this.provider = provider;
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public String getProvider() {
        return provider;
    }

    public String getDisplayName() {
        return displayName;
    }
}
