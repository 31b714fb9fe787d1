/*
 * Pushes JSON definitions packaged inside OSGi bundles to an Apache Unomi context server over
 * HTTP. The public entry point handles the context's own bundle first. It can then go on to every
 * other bundle that has a bundle context. Each bundle is processed only while the server reports
 * itself online: eight resource folders are scanned recursively for *.json and posted to matching
 * endpoints, then patches are applied in path order. Items from SNAPSHOT bundles are posted
 * unconditionally, while other items are first looked up by metadata.id and skipped if already
 * present. I/O and JSON parse errors are logged per item rather than propagated.
 */
package org.selveno.modules.marketingfactory.admin.initializer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.drools.core.util.StringUtils;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.HttpUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple service to help initialize the ContextServer with initial content.
 */
public class MarketingFactoryInitializer {

    private static transient Logger logger = LoggerFactory.getLogger(MarketingFactoryInitializer.class);

    public static void registerItems(ContextServerSettings settings, BundleContext bundleContext, boolean registerOtherBundles) {
        registerItems(settings, bundleContext.getBundle());
        if (registerOtherBundles) {
            for (Bundle existingBundle : bundleContext.getBundles()) {
                // Bundles without a bundle context are skipped here, for example ones that are not
                // started.
                if (existingBundle.getBundleContext() != null) {
                    // The caller's own bundle was already handled on the first line, so it is
                    // excluded to avoid posting its items twice.
                    if (existingBundle.getBundleId() != bundleContext.getBundle().getBundleId()) {
                        registerItems(settings, existingBundle);
                    }
                }
            }
        }
    }

    static void registerItems(ContextServerSettings settings, Bundle bundle) {
        int itemCount = 0;
        // When the server is offline nothing is scanned or posted, and the count message is not
        // logged.
        if (settings.getContextServerStatus().isContextServerOnline()) {
            itemCount += registerBundlePathItems(bundle, settings, "/META-INF/marketing-factory/conditions", "/cxs/definitions/conditions");
            itemCount += registerBundlePathItems(bundle, settings, "/META-INF/marketing-factory/actions",   "/cxs/definitions/actions");
            itemCount += registerBundlePathItems(bundle, settings, "/META-INF/marketing-factory/rules",     "/cxs/rules");
            itemCount += registerBundlePathItems(bundle, settings, "/META-INF/marketing-factory/segments",  "/cxs/segments");
            itemCount += registerBundlePathItems(bundle, settings, "/META-INF/marketing-factory/campaigns", "/cxs/campaigns");
            itemCount += registerBundlePathItems(bundle, settings, "/META-INF/marketing-factory/goals",     "/cxs/goals");
            itemCount += registerBundlePathItems(bundle, settings, "/META-INF/marketing-factory/properties", "/cxs/profiles/properties");
            itemCount += registerBundlePathItems(bundle, settings, "/META-INF/marketing-factory/personas", "/cxs/profiles/personas");
            itemCount += registerBundlePatches(bundle, settings);
            // The total counts JSON entries found, not successful posts, because each URL is
            // counted even if it was skipped or failed.
            if (itemCount > 0) {
                logger.info("Registered {} items in Apache Unomi for bundle {}", itemCount, bundle.getSymbolicName());
            }
        }
    }

    private static int registerBundlePathItems(Bundle bundle, ContextServerSettings contextServerSettings, String bundlePath, String unomiPath) {
        boolean forceOverride = isForceOverride(bundle);

        int itemCount = 0;
        // The search recurses into subfolders, and the result is null when the folder does not
        // exist in the bundle.
        Enumeration entryEnum = bundle.findEntries(bundlePath, "*.json", true);
        if (entryEnum != null) {
            while (entryEnum.hasMoreElements()) {
                URL entryURL = (URL) entryEnum.nextElement();
                registerItem(entryURL, contextServerSettings, unomiPath, forceOverride);
                // The counter goes up whatever registerItem did with the entry.
                itemCount++;
            }
        }
        return itemCount;
    }

    private static int registerBundlePatches(Bundle bundle, ContextServerSettings contextServerSettings) {
        boolean forceOverride = isForceOverride(bundle);

        int itemCount = 0;
        Enumeration<URL> entryEnum = bundle.findEntries("/META-INF/marketing-factory/patches", "*.json", true);
        if (entryEnum != null) {
            List<URL> resources = Collections.list(entryEnum);
            // Sorting by URL file path gives patches a fixed order, so .../patches/01-a.json is
            // applied before .../patches/02-b.json.
            resources.sort(Comparator.comparing(URL::getFile));
            for (URL entryURL : resources) {
                // Patches always skip the existence check. For SNAPSHOT bundles the override is
                // passed to the server as the force=true query parameter instead.
                registerItem(entryURL, contextServerSettings, "/cxs/patches/apply" + (forceOverride ? "?force=true" : ""), true);
                itemCount++;
            }
        }
        return itemCount;
    }

    private static void registerItem(URL itemUrl, ContextServerSettings settings, String path, boolean forceOverride) {
        try {
            String json = StringUtils.readFileAsString(new InputStreamReader(itemUrl.openStream()));
            if (forceOverride) {
                registerItem(settings, path, json);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(json);

                    // In non-forced mode, an item without metadata.id is neither checked nor
                    // posted.
                    if (jsonObject.has("metadata") && jsonObject.getJSONObject("metadata").has("id")) {

                        // The lookup path is the endpoint plus the id, e.g. "/cxs/segments" and id
                        // "seg1" give "/cxs/segments/seg1".
                        String response = getItem(settings, path + "/" + jsonObject.getJSONObject("metadata").getString("id"));

                        // Any non-blank response body counts as an existing item, while a missing
                        // entity yields "" and leads to a POST.
                        if (org.apache.commons.lang.StringUtils.isNotBlank(response)) {
                            logger.info("This item is already registered on Apache Unomi, id is {} and path is {}",
                                    jsonObject.getJSONObject("metadata").getString("id"), path);
                        } else {
                            registerItem(settings, path, json);
                        }
                    }
                } catch (JSONException e) {
                    logger.error("Error when parsing JSON string to JSON object, string was: " + json, e);
                }
            }

        } catch (IOException e) {
            logger.error("Error registering Items with path: " + path + " in Unomi", e);
        }
    }

    private static String getItem(ContextServerSettings contextServerSettings, String path) throws IOException {
        HttpEntity entity = HttpUtils.executeGetRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + path, null, null);
        // A null entity is mapped to an empty string so callers can use isNotBlank without a null
        // check.
        String responseString = entity != null ? EntityUtils.toString(entity) : "";
        EntityUtils.consumeQuietly(entity);
        return responseString;
    }

    private static void registerItem(ContextServerSettings contextServerSettings, String path, String json) throws IOException {
        // The POST response body is released without being read, so the success message below does
        // not depend on the server's reply.
        HttpEntity entity = HttpUtils.executePostRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + path, json, null, null);
        logger.info("Item registered on Apache Unomi, on path {} and json {}", path, json);
        EntityUtils.consume(entity);
    }

    private static boolean isForceOverride(Bundle bundle) {
        // force override of modifiable entries if we are in SNAPSHOT version.
        return bundle.getVersion().toString().contains("SNAPSHOT");
    }
}
