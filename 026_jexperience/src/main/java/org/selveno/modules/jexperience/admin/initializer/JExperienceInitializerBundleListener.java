package org.selveno.modules.jexperience.admin.initializer;

import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Registers the jExperience items of started bundles, and of installed fragments of the jexperience
 * bundle, with every configured context server.
 */
public class JExperienceInitializerBundleListener implements SynchronousBundleListener {

    private JExperienceConfigFactory jExperienceConfigFactory;

    public JExperienceInitializerBundleListener(JExperienceConfigFactory jExperienceConfigFactory) {
        this.jExperienceConfigFactory = jExperienceConfigFactory;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        final Bundle bundle = event.getBundle();

        switch (event.getType()) {
            case BundleEvent.INSTALLED:
                // Fragments never reach STARTED, so fragments attached to the jexperience host are
                // registered on INSTALLED instead.
                if (bundle.getHeaders() != null && !bundle.getHeaders().isEmpty()) {
                    Object object = bundle.getHeaders().get("Fragment-Host");
                    // Compared against the raw header value, so a Fragment-Host carrying
                    // attributes such as a version range does not match.
                    if (object != null && object.equals("jexperience")) {
                        registerBundleItems(bundle);
                    }
                }
                break;
            case BundleEvent.STARTED:
                registerBundleItems(bundle);
                break;
            default:
                break;
        }
    }

    private void registerBundleItems(Bundle bundle) {
        for (ContextServerSettings contextServerSettings : jExperienceConfigFactory.getAllSettings()) {
            // Repeated for each configured context server, for this one bundle. A fragment or a merely
            // installed bundle has no bundle context, so the bundle itself is handed on.
            JExperienceInitializer.registerItems(contextServerSettings, bundle);
        }
    }
}
