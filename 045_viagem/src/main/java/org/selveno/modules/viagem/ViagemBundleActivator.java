/*
 * Posts each JSON file under the bundle's /META-INF/jexperience/scoring folder to the /cxs/scoring
 * endpoint in the "systemscope" scope once a ContextServerService is available. If it is not yet
 * registered, start installs a listener filtered on that service's class and returns; on
 * registration the listener reruns start, which then finds the service and posts the files.
 */
package org.selveno.modules.viagem;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import org.drools.core.util.StringUtils;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViagemBundleActivator implements BundleActivator {
    private static Logger logger = LoggerFactory.getLogger(ViagemBundleActivator.class);

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        ServiceReference serviceRef = bundleContext.getServiceReference(ContextServerService.class);
        if (serviceRef == null) {
            bundleContext.addServiceListener(new ServiceListener() {
                @Override
                public void serviceChanged(ServiceEvent event) {
                    if (event.getType() == ServiceEvent.REGISTERED) {
                        // The listener removes itself first so that later registrations of the
                        // same service do not post the scoring files again.
                        bundleContext.removeServiceListener(this);
                        try {
                            start(bundleContext);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }
            }, "(objectClass=" + ContextServerService.class.getName() + ")");
            // Returning here leaves the posting to the listener's rerun of start.
            return;
        }
        ContextServerService service = (ContextServerService) bundleContext.getService(serviceRef);

        Bundle bundle = bundleContext.getBundle();

        Enumeration<String> entryPaths = bundle.getEntryPaths("/META-INF/jexperience/scoring");
        while(entryPaths.hasMoreElements()){
            URL itemUrl = bundle.getEntry(entryPaths.nextElement());
            String json = StringUtils.readFileAsString(new InputStreamReader(itemUrl.openStream()));
            // Each file is posted in its own try, so one failed request is logged and the
            // remaining files are still sent.
            try {
                service.executePostRequest("systemscope", "/cxs/scoring", json, null, null, HashMap.class);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
    }
}
