/* Stand-in of the platform: the host's OSGi framework. */
package org.selveno.osgi;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public final class FrameworkService {

    private static BundleContext bundleContext;

    private FrameworkService() {
    }

    /** Set by the host when its framework starts. */
    public static void setBundleContext(BundleContext context) {
        bundleContext = context;
    }

    public static BundleContext getBundleContext() {
        return bundleContext;
    }

    /** Sends the event to the EventAdmin's handlers of the topic: asynchronously (post) or before returning. */
    public static void sendEvent(String topic, Map<String, ?> properties, boolean asynchronous) {
        ServiceReference<EventAdmin> reference = bundleContext.getServiceReference(EventAdmin.class);
        EventAdmin eventAdmin = bundleContext.getService(reference);
        Event event = new Event(topic, properties);
        if (asynchronous) {
            eventAdmin.postEvent(event);
        } else {
            eventAdmin.sendEvent(event);
        }
    }
}
