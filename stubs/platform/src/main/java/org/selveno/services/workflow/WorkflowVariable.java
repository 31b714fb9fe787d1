/* Stand-in of the platform: a value handed to a workflow step. */
package org.selveno.services.workflow;

import java.io.Serializable;

public class WorkflowVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public WorkflowVariable(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
