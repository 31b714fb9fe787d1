/*
 * Collects context-server settings registered as OSGi services, keyed by pid, and publishes them
 * as a per-site map plus one global fallback for getSettings. A newly arriving settings object is
 * dropped if it is empty. Otherwise it is validated and its items are registered; a failure there
 * is logged and the settings are still stored. Each store and removal rebuilds the published views
 * in exposeConfigs, which swaps in new objects through volatile fields so readers never lock.
 * Activation adds a bundle listener; deactivation removes it and resets the async clients of the
 * published settings.
 */
package org.selveno.modules.jexperience.admin.internal;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.modules.jexperience.admin.initializer.JExperienceInitializer;
import org.selveno.modules.jexperience.admin.initializer.JExperienceInitializerBundleListener;
import org.selveno.osgi.BundleUtils;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentServiceObjects;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link JExperienceConfigFactory} that tracks the registered {@link ContextServerSettings}
 * and exposes them by site, falling back to a global one
 */
@Component(service = JExperienceConfigFactory.class, immediate = true)
public class ContextServerSettingsService implements JExperienceConfigFactory {
    private static Logger logger = LoggerFactory.getLogger(ContextServerSettingsService.class);

    /**
     * Kept from activate so that deactivate can remove the same listener.
     */
    private BundleContext bundleContext;

    private JExperienceInitializerBundleListener jExperienceInitializerBundleListener;

    /**
     * The stored record of every accepted settings object. The published views are always rebuilt
     * from it. A concurrent map is used because the dynamic reference callbacks can run while it
     * is being read.
     */
    private Map<String, ContextServerSettings> configsByPID = new ConcurrentHashMap<>();

    /**
     * Only 1 globalSetting is allowed
     */
    private volatile ContextServerSettings globalSetting = null;

    /**
     * 1 setting by site
     */
    private volatile Map<String, ContextServerSettings> siteSettings = new HashMap<>();

    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // The listener gets this factory so it can reach the settings tracked here.
        jExperienceInitializerBundleListener = new JExperienceInitializerBundleListener(this);
        this.bundleContext.addBundleListener(jExperienceInitializerBundleListener);
    }

    @Deactivate
    public void deactivate() {
        bundleContext.removeBundleListener(jExperienceInitializerBundleListener);
        // Only the settings currently published as site or global entries have their async client
        // reset.
        closeAsyncClients();
    }

    @Override
    public ContextServerSettings getSettings(String siteKey) {
        // The volatile field is read once so that containsKey and get see the same map. A null or
        // unknown key falls back to the global settings, since published site keys are never
        // blank.
        Map<String, ContextServerSettings> sites = siteSettings;
        return sites.containsKey(siteKey) ? sites.get(siteKey) : globalSetting;
    }

    @Override
    public Collection<ContextServerSettings> getAllSettings() {
        // A live view of the stored values, not a copy, so later additions and removals show
        // through it.
        return configsByPID.values();
    }

    @Override
    public void refreshAll() {
        // Each settings object is refreshed on its own, so one that throws is logged and the rest
        // are still refreshed.
        for (ContextServerSettings contextServerSettings : configsByPID.values()) {
            try {
                contextServerSettings.refresh(true);
            } catch (Exception e) {
                logger.error("Error while refreshing jExperience configuration: " + e.getMessage(), e);
            }
        }
    }

    public static JExperienceConfigFactory getInstance() {
        // Looks the factory up in the OSGi service registry instead of using an injected
        // reference.
        return BundleUtils.getOsgiService(JExperienceConfigFactory.class, null);
    }

    /**
     * A blank URL throws IllegalArgumentException and a malformed one throws MalformedURLException
     * from the URL constructor; only then is refresh(false) called.
     */
    private void validateConfig(ContextServerSettings settings) throws IOException, RepositoryException {
        if (StringUtils.isBlank(settings.getContextServerURL())) {
            throw new IllegalArgumentException("Must provide a non-null, non-empty Apache Unomi URL");
        }
        // Throws if the URL is malformed
        new URL(settings.getContextServerURL());
        settings.refresh(false);
    }

    public void closeAsyncClients() {
        siteSettings.forEach((key, contextServerSettings) -> {
            if (contextServerSettings != null) {
                contextServerSettings.resetAsyncClient();
            }
        });
        if (globalSetting != null) {
            globalSetting.resetAsyncClient();
        }
    }

    /**
     * Synchronized so that concurrent add and remove callbacks cannot interleave their rebuilds.
     * When two settings share a site key, the one iterated last replaces the other without a
     * warning, and the iteration order of the concurrent map is not fixed.
     */
    private synchronized void exposeConfigs() {
        ContextServerSettings newGlobalSetting = null;
        Map<String, ContextServerSettings> newSiteSettings = new HashMap<>();
        for (ContextServerSettings contextServerSettings : configsByPID.values()) {
            if(StringUtils.isNotBlank(contextServerSettings.getSiteKey())) {
                newSiteSettings.put(contextServerSettings.getSiteKey(), contextServerSettings);
            } else {
                if (newGlobalSetting != null) {
                    logger.warn("Multiple global configurations detected !!! Please change your settings to resolve this as results might be unpredictable.");
                    logger.warn("Configurations in conflict : {} and {}", newGlobalSetting.getConfigKey(), contextServerSettings.getConfigKey());
                }
                newGlobalSetting = contextServerSettings;
            }
        }
        siteSettings = newSiteSettings;
        globalSetting = newGlobalSetting;
    }

    /**
     * Called when a jExperience configuration is found (file or factory pid)
     * @param contextServerSettingsServiceObjects the wrapper of the {@link ContextServerSettings}
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    public void addContextServerSettings(final ComponentServiceObjects<ContextServerSettings> contextServerSettingsServiceObjects) {

        // The bundle context comes from the bundle that registered the settings, not from this
        // component, and item registration is done against it.
        ContextServerSettings contextServerSettings = contextServerSettingsServiceObjects.getService();
        BundleContext bundleContext = contextServerSettingsServiceObjects.getServiceReference().getBundle().getBundleContext();

        // Ignore empty config files
        if (contextServerSettings.isConfigurationEmpty()) {
            // The file name is logged when there is one, otherwise the pid; either way the
            // settings are not stored.
            if (StringUtils.isNotBlank(contextServerSettings.getFelixFileName())) {
                logger.warn("Ignoring empty configuration file {} as it doesn't contain any properties starting with jexperience.*", contextServerSettings.getFelixFileName());
            } else if (contextServerSettings.getPid() != null) {
                logger.warn("Ignoring configuration with pid {} as it doesn't contain any properties starting with jexperience.*", contextServerSettings.getPid());
            }
            return;
        }

        // A failed validation or registration is only logged, and execution goes on to store the
        // settings.
        try {
            validateConfig(contextServerSettings);
            JExperienceInitializer.registerItems(contextServerSettings, bundleContext, true);
        } catch (Exception e) {
            logger.error("Error while updating jExperience configuration with pid=" + contextServerSettings.getPid() + " and filename=" + contextServerSettings.getFelixFileName(), e);
        }

        // Replaces any existing configuration with the same pid
        configsByPID.put(contextServerSettings.getPid(), contextServerSettings);
        // Publishing happens after the store, so getSettings can see the new entry as soon as this
        // returns.
        exposeConfigs();
    }

    public void removeContextServerSettings(ContextServerSettings contextServerSettings) {
        // Removal is by pid, and republishing drops the settings from the site map or from the
        // global slot.
        configsByPID.remove(contextServerSettings.getPid());
        exposeConfigs();
    }
}
