/* Stand-in of the server-availability module's API (absent here): a health probe. */
package org.selveno.modules.sam;

import java.util.Map;

public interface Probe {

    ProbeStatus getStatus();

    String getName();

    String getDescription();

    ProbeSeverity getDefaultSeverity();

    default void setConfig(Map<String, Object> config) {
    }
}
