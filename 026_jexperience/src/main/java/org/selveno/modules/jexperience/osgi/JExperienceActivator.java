/*
 * Runs the migrations stored in this bundle's own files each time the bundle starts, and does
 * nothing on stop.
 */
package org.selveno.modules.jexperience.osgi;

import org.selveno.modules.jexperience.migration.Migrator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class JExperienceActivator implements BundleActivator {

    @Override
    public void start(BundleContext bundleContext) {
        // Migrator logs its own failures instead of throwing them, so starting the bundle does not
        // fail because of migration.
        Migrator.migrate(bundleContext.getBundle());
    }

    @Override
    public void stop(BundleContext bundleContext) {
        // Nothing to do when stopping the module...
    }

}
