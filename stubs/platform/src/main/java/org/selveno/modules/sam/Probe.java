/* Stand-in of the platform's server-availability module: a health probe, an OSGi service. */
package org.selveno.modules.sam;

import java.util.Map;

public interface Probe {

    String getName();

    String getDescription();

    ProbeStatus getStatus();

    ProbeSeverity getDefaultSeverity();

    default void setConfig(Map<String, Object> config) {
    }
}
