/*
 * Stand-in of the platform: a content listener that a module declares as a bean of its Spring context. The host
 * registers it on the content repository's observation (JCRObservationManager) for its workspace, or for both
 * workspaces when it names none, with its event types, path and node types.
 */
package org.selveno.services.content;

import javax.jcr.observation.Event;
import javax.jcr.observation.EventListener;

public abstract class DefaultEventListener implements EventListener {

    protected String workspace;

    /** Whether the listener gets the events of publications too; the stand-in hands it every event. */
    protected boolean availableDuringPublish;

    public abstract int getEventTypes();

    public String getPath() {
        return "/";
    }

    /** Whether events below the path are delivered too, not only those of the path itself. */
    public boolean isDeep() {
        return true;
    }

    /** The node types of the events' parent nodes, or null for any. */
    public String[] getNodeTypes() {
        return null;
    }

    public boolean isEnabled() {
        return true;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    /** Whether the event came from another server of the cluster (never, for this single server). */
    protected boolean isExternal(Event event) {
        return event instanceof JCRObservationManager.EventWrapper && ((JCRObservationManager.EventWrapper) event).isExternal();
    }

    /** Whether the listener also gets the events of publications; the stand-in delivers them to every listener. */
    public void setAvailableDuringPublish(boolean availableDuringPublish) {
        // every listener gets them
    }

    /** The identifiers of the only nodes whose events are delivered, or null for any. */
    public String[] getUuids() {
        return null;
    }
}
