/* Stand-in of the platform: a running workflow (its id, its engine and its variables). */
package org.selveno.services.workflow;

import java.util.Map;

public interface Workflow {

    String getId();

    String getProvider();

    Map<String, Object> getVariables();
}
