/* Stand-in of the platform: marks a listener that also receives the events of other cluster nodes. */
package org.selveno.services.content;

public interface ExternalEventListener {
}
