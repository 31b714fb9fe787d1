/* Stand-in of the platform: workflow functions of its JSP tag library; the stand-in runs no workflow engine. */
package org.selveno.taglibs.workflow;

import org.selveno.services.content.JCRNodeWrapper;

public final class WorkflowFunctions {

    private WorkflowFunctions() {
    }

    public static boolean hasActivePublicationWorkflow(JCRNodeWrapper node) {
        return false;
    }
}
