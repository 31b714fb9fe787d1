/*
 * Pushes JSON item definitions, patches, Groovy action scripts and JSON schemas from a bundle's
 * /META-INF/jexperience folders to the context server's /cxs REST endpoints. Each run first checks
 * that the context server status reports it online. It then posts path-based items, sorted
 * patches, action scripts and schemas, in that order, using the settings' admin HTTP client and
 * base URL. Every type is also registered on each other active bundle when asked. Failures are
 * logged per file and never stop the remaining files. The per-bundle total is logged only when it
 * is above zero.
 */
package org.selveno.modules.jexperience.admin.initializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.internal.HttpUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the JSON definitions, patches, Groovy actions and JSON schemas packaged in bundles
 * under /META-INF/jexperience with Apache Unomi.
 */
public class JExperienceInitializer  {

    private static transient Logger logger = LoggerFactory.getLogger(JExperienceInitializer.class);
    /**
     * These item types are posted every time, whether or not they already exist on the server.
     */
    private static List<String> toRegisterEachTime = Arrays.asList("/definitions/conditions", "/definitions/actions", "/rules");
    /**
     * These item types are posted only when a GET on their metadata id returns nothing, so an
     * existing item is left as it is.
     */
    private static List<String> toRegisterOnce = Arrays.asList("/segments", "/campaigns", "/goals", "/profiles/properties", "/profiles/personas", "/scoring");

    public static void registerItems(ContextServerSettings contextServerSettings, final BundleContext bundleContext, boolean registerOnActiveBundles) {
        // The calling bundle is always registered first, even when other bundles are skipped.
        registerItems(contextServerSettings, bundleContext.getBundle());
        if (!registerOnActiveBundles) {
            return;
        }

        for (final Bundle bundle : bundleContext.getBundles()) {
            // A null bundle context marks a bundle that is not starting, active or stopping, so it
            // is skipped. The caller's own bundle is skipped because it was already handled above.
            if (bundle.getBundleContext() != null && bundle.getBundleId() != bundleContext.getBundle().getBundleId()) {
                registerItems(contextServerSettings, bundle);
            }
        }
    }

    static void registerItems(ContextServerSettings contextServerSettings, Bundle bundle) {
        AtomicInteger itemCount = new AtomicInteger(0);
        if (contextServerSettings.getContextServerStatus().isContextServerOnline()) {
            // An AtomicInteger holds the running total because the lambdas can only capture
            // effectively final variables.
            toRegisterEachTime.forEach(toRegisterItem -> itemCount.set(itemCount.get() + registerBundlePathItems(bundle, contextServerSettings, toRegisterItem, true)));
            toRegisterOnce.forEach(toRegisterItem -> itemCount.set(itemCount.get() + registerBundlePathItems(bundle, contextServerSettings, toRegisterItem, false)));
            itemCount.set(itemCount.get() + registerBundlePatches(bundle, contextServerSettings));
            itemCount.set(itemCount.get() + registerActions(bundle, contextServerSettings));
            itemCount.set(itemCount.get() + registerJsonSchemas(bundle, contextServerSettings));
            if (itemCount.get() > 0) {
                logger.info("Registered {} items in Apache Unomi for bundle {}", itemCount.get(), bundle.getSymbolicName());
            }
        }
    }

    private static int registerBundlePathItems(Bundle bundle, ContextServerSettings contextServerSettings, String toRegisterItem, boolean force) {
        int itemCount = 0;
        // The folder is the last segment of the item path. For example "/profiles/properties"
        // searches /META-INF/jexperience/properties recursively for *.json, and each file is
        // posted under "/cxs/profiles/properties".
        Enumeration entryEnum = bundle.findEntries("/META-INF/jexperience/" + StringUtils.substringAfterLast(toRegisterItem, "/"), "*.json", true);

        if (entryEnum != null) {
            while (entryEnum.hasMoreElements()) {
                URL entryURL = (URL) entryEnum.nextElement();
                registerItem(entryURL, contextServerSettings, "/cxs" + toRegisterItem, force);
                // The count includes every file found, whether it was posted, skipped as existing,
                // or failed.
                itemCount++;
            }
        }
        return itemCount;
    }

    private static int registerBundlePatches(Bundle bundle, ContextServerSettings contextServerSettings) {
        int itemCount = 0;
        Enumeration<URL> entryEnum = bundle.findEntries("/META-INF/jexperience/patches", "*.json", true);

        if (entryEnum != null) {
            // sort all the files in the patches directory
            List<URL> resources = Collections.list(entryEnum);
            // findEntries gives no order, so patches are sorted by URL file path to apply in name
            // order. For example, 001-a.json is applied before 002-b.json.
            resources.sort(Comparator.comparing(URL::getFile));
            for (URL entryURL : resources) {
                // Patches are always forced and sent to the apply endpoint with force=true, with
                // no existence check.
                registerItem(entryURL, contextServerSettings, "/cxs/patches/apply?force=true", true);
                itemCount++;
            }
        }
        return itemCount;
    }

    private static void registerItem(URL itemUrl, ContextServerSettings contextServerSettings, String path, boolean force) {
        try {
            String json = org.drools.core.util.StringUtils.readFileAsString(new InputStreamReader(itemUrl.openStream()));

            if (force) {
                registerItem(contextServerSettings, path, json);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A non-forced item with no metadata.id is neither checked nor posted.
                    if (jsonObject.has("metadata") && jsonObject.getJSONObject("metadata").has("id")) {
                        String response = getItem(contextServerSettings, path + "/" + jsonObject.getJSONObject("metadata").getString("id"));
                        // Any non-blank GET body counts as "already registered"; getItem returns
                        // an empty string when there is no entity.
                        if (StringUtils.isNotBlank(response)) {
                            logger.info("This item is already registered on Apache Unomi, id is {} and path is {}",
                                    jsonObject.getJSONObject("metadata").getString("id"), path);
                        } else {
                            registerItem(contextServerSettings, path, json);
                        }
                    }
                } catch (JSONException e) {
                    // Invalid JSON is logged with its full text and the item is not posted.
                    logger.error("Error when parsing JSON string to JSON object, string was: " + json, e);
                }
            }
        } catch (IOException e) {
            // Read or HTTP errors are logged and swallowed so the caller continues with the next
            // file.
            logger.error("Error registering Items with path: " + path + " in Unomi", e);
        }
    }

    private static String getItem(ContextServerSettings contextServerSettings, String path) throws IOException {
        HttpEntity entity = HttpUtils.executeGetRequest(contextServerSettings.getAdminHttpClient(),
                contextServerSettings.getContextServerURL()+path, null, null);
        // The entity is read to a string before it is released.
        String responseString = entity != null ? EntityUtils.toString(entity) : "";
        EntityUtils.consumeQuietly(entity);
        return responseString;
    }

    private static void registerItem(ContextServerSettings contextServerSettings, String path, String json) throws IOException {
        HttpEntity entity = HttpUtils.executePostRequest(contextServerSettings.getAdminHttpClient(),
                contextServerSettings.getContextServerURL()+path, json, null, null);
        logger.info("Item registered on Apache Unomi, on path {} and json {}", path, json);
        // Consuming the entity releases the connection back to the shared admin client.
        EntityUtils.consume(entity);
    }

    private static List<URL> getGroovyActionFiles(Bundle bundle) {
        Enumeration<URL> entryEnum = bundle.findEntries("/META-INF/jexperience/groovy/actions", "*.groovy", true);

        if (entryEnum != null) {
            return Collections.list(entryEnum);
        } else {
            return Collections.emptyList();
        }
    }

    private static int registerActions(Bundle bundle, ContextServerSettings contextServerSettings) {
        int itemCount = 0;
        // Unlike path items, only actions that post successfully are counted, because the
        // increment follows a call that throws on failure.
        for (URL entryURL : getGroovyActionFiles(bundle)) {
            try {
                registerAction(entryURL, contextServerSettings);
                itemCount++;
            } catch (IOException e) {
                logger.error("Error registering Items with path: {} in Unomi", entryURL.getPath(), e);
            }
        }
        return itemCount;
    }

    private static void registerAction(URL itemUrl, ContextServerSettings contextServerSettings) throws IOException {
        CloseableHttpClient httpClient = contextServerSettings.getAdminHttpClient();
        byte[] bytes;
        try (InputStream in = itemUrl.openStream()) {
            bytes = IOUtils.toByteArray(in);
        }
        // The script bytes are sent as a multipart part named "file", with the file name taken
        // from WemUtils.getName of the URL path.
        HttpEntity requestEntity = MultipartEntityBuilder.create().addBinaryBody("file", bytes, ContentType.DEFAULT_BINARY, WemUtils.getName(itemUrl.getPath())).build();
        HttpPost post = new HttpPost(contextServerSettings.getContextServerURL()+"/cxs/groovyActions");
        post.setEntity(requestEntity);

        try (CloseableHttpResponse response = httpClient.execute(post)) {
            StatusLine statusLine = response.getStatusLine();
            // Any status other than 200 is logged and turned into an IOException, which
            // registerActions catches and does not count.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                logger.info("Groovy action saved for file: {}", itemUrl.getPath());
                // The body is consumed only on success; closing the response in try-with-resources
                // releases it in both cases.
                EntityUtils.consume(response.getEntity());
            } else {
                logger.error("Error while saving groovy action: {}", statusLine.getReasonPhrase());
                throw new IOException("Failed to saved the groovy action: " + itemUrl.getPath());
            }
        }
    }

    private static int registerJsonSchemas(Bundle bundle, ContextServerSettings contextServerSettings) {
        int itemCount = 0;
        // Schemas are counted the same way as actions: only those the server accepts with 200.
        for (URL entryURL : getJsonSchemaFiles(bundle)) {
            try {
                registerJsonSchema(entryURL, contextServerSettings);
                itemCount++;
            } catch (IOException e) {
                logger.error("Error registering Items with path: {} in Unomi", entryURL.getPath(), e);
            }
        }
        return itemCount;
    }

    private static void registerJsonSchema(URL itemUrl, ContextServerSettings contextServerSettings) throws IOException {
        CloseableHttpClient httpClient = contextServerSettings.getAdminHttpClient();
        String schema;
        try (InputStream in = itemUrl.openStream()) {
            // The schema file is read as UTF-8 and posted unchanged as a text/plain body.
            schema = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        HttpEntity requestEntity = new StringEntity(schema, ContentType.TEXT_PLAIN);
        HttpPost post = new HttpPost(contextServerSettings.getContextServerURL()+"/cxs/jsonSchema");
        post.setEntity(requestEntity);

        try (CloseableHttpResponse response = httpClient.execute(post)) {
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                logger.info("Json schema saved for file: {}", itemUrl.getPath());
                EntityUtils.consume(response.getEntity());
            } else {
                logger.error("Error while saving json schema: {}", statusLine.getReasonPhrase());
                // The thrown IOException carries the file path and is caught by
                // registerJsonSchemas, so the remaining schemas are still sent.
                throw new IOException("Failed to saved the json schema: " + itemUrl.getPath());
            }
        }
    }

    private static List<URL> getJsonSchemaFiles(Bundle bundle) {
        // Schema files are found recursively under the schemas folder, and an absent folder yields
        // an empty list instead of null.
        Enumeration<URL> entryEnum = bundle.findEntries("/META-INF/jexperience/schemas", "*.json", true);

        if (entryEnum != null) {
            return Collections.list(entryEnum);
        } else {
            return Collections.emptyList();
        }
    }

}
