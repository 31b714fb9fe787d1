package org.selveno.modules.marketingfactory.admin.initializer;

import org.selveno.modules.marketingfactory.admin.MarketingFactoryConfigFactory;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Registers Apache Unomi items for bundles as they start, and for fragments of
 * marketing-factory-core when they are installed.
 */
public class MarketingFactoryInitializerBundleListener implements SynchronousBundleListener {

    private MarketingFactoryConfigFactory marketingFactoryConfigFactory;

    public MarketingFactoryInitializerBundleListener(MarketingFactoryConfigFactory marketingFactoryConfigFactory) {
        this.marketingFactoryConfigFactory = marketingFactoryConfigFactory;
    }

    /**
     * Synchronous bundle listener, when a bundle is started (or a fragment of marketing-factory-core is installed),
     * register all of its required entities in Apache Unomi.
     * @param event The bundle event
     */
    public void bundleChanged(BundleEvent event) {
        Bundle bundle = event.getBundle();
        switch (event.getType()) {
            // Fragments never reach STARTED, so installation is the only event that registers
            // them. The header must equal "marketing-factory-core" exactly.
            case BundleEvent.INSTALLED:
                if (bundle.getHeaders() != null && !bundle.getHeaders().isEmpty()) {
                    Object object = bundle.getHeaders().get("Fragment-Host");
                    if (object != null && object.equals("marketing-factory-core")) {
                        registerBundleItems(bundle);
                    }
                }
                break;
            // A synchronous listener runs during the state change, so items are posted before
            // other listeners see the start.
            case BundleEvent.STARTED:
                registerBundleItems(bundle);
                break;
            default:
                break;
        }
    }

    private void registerBundleItems(Bundle bundle) {
        for (ContextServerSettings setting : marketingFactoryConfigFactory.getAllSettings()) {
            // Only this bundle is registered, once for each configured context server. A fragment or
            // a merely installed bundle has no bundle context, so the bundle itself is handed on.
            MarketingFactoryInitializer.registerItems(setting, bundle);
        }
    }
}
