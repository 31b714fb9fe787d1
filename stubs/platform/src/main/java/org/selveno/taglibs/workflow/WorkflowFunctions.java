/* Stand-in of the platform: workflow functions of the page tags. The stand-in's workflows end as they start. */
package org.selveno.taglibs.workflow;

import org.selveno.services.content.JCRNodeWrapper;

public class WorkflowFunctions {

    public static boolean hasActivePublicationWorkflow(JCRNodeWrapper node) {
        return false;
    }
}
