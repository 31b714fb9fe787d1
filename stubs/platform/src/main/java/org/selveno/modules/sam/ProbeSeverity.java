/* Stand-in of the platform's server-availability module: how bad a failing probe is. */
package org.selveno.modules.sam;

public enum ProbeSeverity {
    LOW, MEDIUM, HIGH, CRITICAL
}
