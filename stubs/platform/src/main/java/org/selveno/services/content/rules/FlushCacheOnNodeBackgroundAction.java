/*
 * Stand-in of the platform: the background action of the content rules that flushes the cache of a node. Once done
 * it publishes a CacheFlushedEvent (with the rule's reason) to the modules' contexts.
 */
package org.selveno.services.content.rules;

import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.springframework.context.ApplicationEvent;

public class FlushCacheOnNodeBackgroundAction implements BackgroundAction {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The cache of the node at that path was flushed, for that reason (such as "visibilityChange"). */
    public static class CacheFlushedEvent extends ApplicationEvent {

        private static final long serialVersionUID = 1L;

        private final String reason;
        private final String path;

        public CacheFlushedEvent(Object source, String reason, String path) {
            super(source);
            this.reason = reason;
            this.path = path;
        }

        public String getReason() {
            return reason;
        }

        public String getPath() {
            return path;
        }
    }

    /** Flushes the cache of the node: the stand-in caches no rendered fragments, so it tells the modules only. */
    public void executeBackgroundAction(JCRNodeWrapper node) {
        SpringContextSingleton.publishEvent(new CacheFlushedEvent(this, "backgroundAction", node.getPath()));
    }
}
