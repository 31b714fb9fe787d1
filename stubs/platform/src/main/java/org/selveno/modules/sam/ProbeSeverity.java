/* Stand-in of the server-availability module's API (absent here): how much a failing probe matters. */
package org.selveno.modules.sam;

public enum ProbeSeverity {
    LOW, MEDIUM, HIGH, CRITICAL
}
