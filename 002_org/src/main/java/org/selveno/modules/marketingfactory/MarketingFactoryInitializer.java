/*
 * Pushes JSON item definitions (conditions, actions, rules, segments, campaigns, goals, profile
 * properties and personas) to every configured context server through
 * ContextServerSettingsService. start() walks the per-site settings and skips offline or
 * non-Unomi-compatible servers. It sends the injected Resource arrays without forced override,
 * then scans the installed bundles and registers itself as a synchronous bundle listener.
 * Bundle-provided JSON under /META-INF/marketing-factory/... is pushed to every online server,
 * both at start for existing bundles and later as bundles start or fragments install. All eight
 * Resource setters must be called before start or registerItems, because the loops iterate the
 * arrays without a null check.
 */
package org.selveno.modules.marketingfactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import org.drools.core.util.StringUtils;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Marketing Factory Initializer used to register all the required definition in the context server on server startup.
 */
public class MarketingFactoryInitializer implements BundleContextAware, SynchronousBundleListener {
    private static transient Logger logger = LoggerFactory.getLogger(MarketingFactoryInitializer.class);

    private ContextServerSettingsService contextServerSettingsService;
    private BundleContext bundleContext;
    /**
     * Becomes true only once start has added this listener; stop relies on it so it tears down
     * only what start set up.
     */
    private boolean autoRegistrationActive = false;

    /**
     * Each Resource holds one JSON document that is sent as-is to the matching /cxs endpoint in
     * registerItems.
     */
    private Resource[] conditions;
    private Resource[] actions;
    private Resource[] rules;
    private Resource[] segments;
    private Resource[] campaigns;
    private Resource[] goals;
    private Resource[] properties;
    private Resource[] personas;

    public void start() {

        // Settings are keyed by site key, so one server entry per site is processed independently.
        for (Map.Entry<String, ContextServerSettings> entry : contextServerSettingsService.getSettingsBySiteKeyMap().entrySet()) {
            ContextServerSettings contextServerSettings = entry.getValue();
            if (!contextServerSettings.getContextServerStatus().isContextServerOnline()) {
                continue;
            }
            if (!contextServerSettings.isUnomiCompatible()) {
                continue;
            }

            // forceOverride is false here, so items already on the server with a version other
            // than 1 are left untouched.
            registerItems(contextServerSettings, false);

            if (bundleContext != null) {
                for (Bundle existingBundle : bundleContext.getBundles()) {
                    // Bundles without a BundleContext (not starting, active or stopping in OSGi
                    // terms) and this bundle itself are skipped.
                    if (existingBundle.getBundleContext() != null && existingBundle.getBundleId() != bundleContext.getBundle().getBundleId()) {
                        registerBundleItems(existingBundle);
                    }
                }
                // The listener is added after the scan, so bundles that start later are handled by
                // bundleChanged instead.
                bundleContext.addBundleListener(this);
                autoRegistrationActive = true;
            }
        }
    }

    /**
     * unregisterBundleItems does nothing, so in effect stop only detaches the listener; registered
     * items stay on the servers.
     */
    public void stop() {
        if (autoRegistrationActive && bundleContext != null) {
            for (Bundle existingBundle : bundleContext.getBundles()) {
                if (existingBundle.getBundleContext() != null && existingBundle.getBundleId() != bundleContext.getBundle().getBundleId()) {
                    unregisterBundleItems(existingBundle);
                }
            }
            bundleContext.removeBundleListener(this);
        }
    }

    /**
     * With forceOverride true every resource is posted unconditionally; with false the per-item
     * version check in the private overload decides.
     */
    public void registerItems(ContextServerSettings serverSettings, boolean forceOverride) {
        registerItems(conditions, serverSettings, "/cxs/definitions/conditions", forceOverride);
        registerItems(actions, serverSettings, "/cxs/definitions/actions", forceOverride);
        registerItems(rules, serverSettings, "/cxs/rules", forceOverride);
        registerItems(segments, serverSettings, "/cxs/segments", forceOverride);
        registerItems(campaigns, serverSettings, "/cxs/campaigns", forceOverride);
        registerItems(goals, serverSettings, "/cxs/goals", forceOverride);
        registerItems(properties, serverSettings, "/cxs/profiles/properties", forceOverride);
        registerItems(personas, serverSettings, "/cxs/profiles/personas", forceOverride);
    }

    /**
     * A read failure (IOException) or unparsable JSON (JSONException) is logged and only that
     * resource is skipped; the loop continues with the next one.
     */
    private void registerItems(Resource[] items, ContextServerSettings settings, String path, boolean forceOverride) {
        String json;
        for (Resource item : items) {
            try {
                // The whole resource is read into a single string before any parsing or posting.
                json = StringUtils.readFileAsString(new InputStreamReader(item.getInputStream()));
                if (forceOverride) {
                    contextServerSettingsService.registerItem(settings, path, json);
                } else {
                    try {
                        // we check if the item is already deployed on Unomi
                        // if yes and the version is still 1 we still override it
                        // and if not we log it
                        boolean toRegister = true;
                        JSONObject jsonObject = new JSONObject(json);
                        // Items without metadata.id cannot be looked up on the server, so they
                        // fall through to the unconditional registration below.
                        if (jsonObject.has("metadata") && jsonObject.getJSONObject("metadata").has("id")) {
                            // Example: metadata.id "welcome" at path /cxs/goals fetches
                            // /cxs/goals/welcome; a blank response means nothing is deployed, so
                            // the item is registered.
                            String response = contextServerSettingsService.getItem(settings, path + "/" + jsonObject.getJSONObject("metadata").getString("id"));
                            if (org.apache.commons.lang.StringUtils.isNotBlank(response)) {
                                JSONObject responseJson = new JSONObject(response);
                                // Once a version is found, toRegister is cleared so the post below
                                // does not run a second time after the version-1 override;
                                // {"version":1} re-posts the item, {"version":3} only logs.
                                if (responseJson.has("version")) {
                                    toRegister = false;
                                    if (responseJson.getInt("version") == 1) {
                                        contextServerSettingsService.registerItem(settings, path, json);
                                    } else {
                                        logger.info("A version of this item is already registered on Apache Unomi, id is {} and path is {}", jsonObject.getJSONObject("metadata").getString("id"), path);
                                    }
                                }
                            }
                        }
                        // Reached when the item has no id, the server returned nothing, or the
                        // stored item carries no version field.
                        if (toRegister) {
                            contextServerSettingsService.registerItem(settings, path, json);
                        }
                    } catch (JSONException e) {
                        logger.error("Error when parsing JSON string to JSON object, string was: " + json, e);
                    }
                }
            } catch (IOException e) {
                logger.error("Error registering Items at path: " + path + " in Unomi", e);
            }
        }
    }

    /**
     * Posts a bundle entry directly, with none of the version check used for injected resources,
     * so bundle items always overwrite what the server holds.
     */
    private void registerItem(URL itemUrl, ContextServerSettings settings, String path) {
        String json;
        try {
            json = StringUtils.readFileAsString(new InputStreamReader(itemUrl.openStream()));
            contextServerSettingsService.registerItem(settings, path, json);
        } catch (IOException e) {
            logger.error("Error registering Items at path: " + path + " in Unomi", e);
        }
    }

    public void setContextServerSettingsService(ContextServerSettingsService contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setConditions(Resource[] conditions) {
        this.conditions = conditions;
    }

    public void setActions(Resource[] actions) {
        this.actions = actions;
    }

    public void setRules(Resource[] rules) {
        this.rules = rules;
    }

    public void setSegments(Resource[] segments) {
        this.segments = segments;
    }

    public void setCampaigns(Resource[] campaigns) {
        this.campaigns = campaigns;
    }

    public void setGoals(Resource[] goals) {
        this.goals = goals;
    }

    public void setProperties(Resource[] properties) {
        this.properties = properties;
    }

    public void setPersonas(Resource[] personas) {
        this.personas = personas;
    }

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        final Bundle bundle = event.getBundle();
        switch (event.getType()) {
            case BundleEvent.INSTALLED:
                // need to check if this is a fragment
                if (bundle.getHeaders() != null && !bundle.getHeaders().isEmpty()) {
                    final Object object = bundle.getHeaders().get("Fragment-Host");
                    if (object != null && object.equals("marketing-factory-core")) {
                        registerBundleItems(bundle);
                    }
                }
                break;
            case BundleEvent.STARTED:
                // Regular bundles are registered each time they start, so a restart re-posts their
                // items.
                registerBundleItems(bundle);
                break;
            case BundleEvent.STOPPED:
                unregisterBundleItems(bundle);
                break;
            case BundleEvent.UNINSTALLED:
                // need to check if this is a fragment
                if (bundle.getHeaders() != null && !bundle.getHeaders().isEmpty()) {
                    final Object object = bundle.getHeaders().get("Fragment-Host");
                    if (object != null && object.equals("marketing-factory-core")) {
                        unregisterBundleItems(bundle);
                    }
                }
                break;
        }
    }

    private void unregisterBundleItems(Bundle bundle) {
        // Nothing is removed: the items remain registered in Apache Unomi.
    }

    /**
     * Unlike start, only the online status is checked here, not Unomi compatibility; itemCount is
     * reset per server, so each log line reports one server's total.
     */
    private void registerBundleItems(Bundle bundle) {
        for (Map.Entry<String, ContextServerSettings> entry : contextServerSettingsService.getSettingsBySiteKeyMap().entrySet()) {
            int itemCount = 0;
            ContextServerSettings contextServerSettings = entry.getValue();
            if (contextServerSettings.getContextServerStatus().isContextServerOnline()) {
                itemCount += registerBundlePathItems(bundle, contextServerSettings, "/META-INF/marketing-factory/conditions", "/cxs/definitions/conditions");
                itemCount += registerBundlePathItems(bundle, contextServerSettings, "/META-INF/marketing-factory/actions", "/cxs/definitions/actions");
                itemCount += registerBundlePathItems(bundle, contextServerSettings, "/META-INF/marketing-factory/rules", "/cxs/rules");
                itemCount += registerBundlePathItems(bundle, contextServerSettings, "/META-INF/marketing-factory/segments", "/cxs/segments");
                itemCount += registerBundlePathItems(bundle, contextServerSettings, "/META-INF/marketing-factory/campaigns", "/cxs/campaigns");
                itemCount += registerBundlePathItems(bundle, contextServerSettings, "/META-INF/marketing-factory/goals", "/cxs/goals");
                itemCount += registerBundlePathItems(bundle, contextServerSettings, "/META-INF/marketing-factory/properties", "/cxs/profiles/properties");
                itemCount += registerBundlePathItems(bundle, contextServerSettings, "/META-INF/marketing-factory/personas", "/cxs/profiles/personas");
                if (itemCount > 0) {
                    logger.info("Registered {} items in Apache Unomi for bundle {}", itemCount, bundle.getSymbolicName());
                }
            }
        }
    }

    private int registerBundlePathItems(Bundle bundle, ContextServerSettings contextServerSettings, String bundlePath, String unomiPath) {
        int itemCount = 0;
        // The search is recursive and matches only .json names; OSGi returns null rather than an
        // empty enumeration when nothing matches, hence the check below.
        Enumeration entryEnum = bundle.findEntries(bundlePath, "*.json", true);
        if (entryEnum != null) {
            while (entryEnum.hasMoreElements()) {
                URL entryURL = (URL) entryEnum.nextElement();
                // registerItem logs read failures instead of throwing, so the count below includes
                // entries that failed to load; for example, three .json files in a folder and its
                // subfolders give 3.
                registerItem(entryURL, contextServerSettings, unomiPath);
                itemCount++;
            }
        }
        return itemCount;
    }

}
