/*
 * Holds one site's connection settings for a context server, keeps them in a repository node under
 * /sites/<siteKey>, and sends HTTP requests to that server. load copies stored properties into the
 * fields. refresh queries the configured base URL's /cxs/cluster endpoint, builds public and
 * secure node URLs from the reply, and calls store once the server is online. remove deletes the
 * node and closes the clients. The request methods pick a random secure URL and use the client
 * that getClient selects by the trust-all flag. A shared ContextServerStatus records online or
 * error state, and once it is in error, repeated failures in refresh and isUnomiCompatible are
 * swallowed instead of rethrown.
 */
package org.selveno.modules.marketingfactory.admin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.unomi.api.goals.GoalReport;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.settings.SettingsBean;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO used for the external context server access configuration.
 */
public class ContextServerSettings {
    private static final Logger logger = LoggerFactory.getLogger(ContextServerSettings.class);

    /**
     * Name of the child node under /sites/<siteKey> that holds these settings; load, store and
     * remove all build the same path from it.
     */
    public static final String SETTINGS_NODE_NAME = "context-server-settings";

    private String siteKey;
    private String contextServerURL;
    /**
     * Kept sorted by refresh, and replaced only when a refresh finds a non-empty list that differs
     * from it; starts empty, so the random getters return null until load or refresh fills it.
     */
    private List<String> contextServerPublicUrls = new ArrayList<String>();
    /**
     * Same rules as the public list; a secure URL is added only after its own /cxs/cluster
     * endpoint has answered.
     */
    private List<String> contextServerSecureUrls = new ArrayList<String>();
    /**
     * Decides which of the two clients getClient returns; store saves it as a boolean property and
     * load reads it back.
     */
    private Boolean contextServerTrustAllCertificates = false;
    private String contextServerUsername = null;
    private String contextServerPassword = null;
    /**
     * Shared by both URL getters, so successive calls spread requests over the known cluster
     * nodes.
     */
    private Random random = new Random();
    /**
     * Neither client is assigned outside refresh, so getClient returns null until refresh has run
     * with a non-blank base URL; remove closes both.
     */
    private CloseableHttpClient trustAllHttpClient;
    private CloseableHttpClient httpClient;
    private String contextServerScope;
    /**
     * Identifier of the settings node, set by load when the node exists and by store after finding
     * or creating it.
     */
    private String settingsNodeUuid;
    private String unomiKey;
    private String googleAPIKey;
    private String originalSiteKey;
    private ContextServerStatus contextServerStatus;

    /**
     * store saves it under wem:timeoutInMilliseconds, and load overwrites this default only when
     * that property exists.
     */
    private long timeoutInMilliseconds = 300l; // default is set to 0.3 second

    private Map<String, Map<String, Object>> clusterNodeInfo;

    /**
     * Filled by isUnomiCompatible from the server's serverVersion field, and null until that call
     * succeeds.
     */
    private String unomiVersion;

    /**
     * Instantiates a new Context server settings.
     *
     * @param siteKey the site key
     * @throws IOException the io exception
     */
    public ContextServerSettings(String siteKey) throws IOException {
        // Only stores the key and a fresh status object; no request or repository access happens
        // here, since settings arrive later through load and refresh.
        this.siteKey = siteKey;
        this.contextServerStatus = new ContextServerStatus();
    }

    /**
     * Refresh settings.
     *
     * @param session the session
     * @throws RepositoryException the repository exception
     * @throws IOException         the io exception
     */
    @SuppressWarnings("unchecked")
    protected void refresh(JCRSessionWrapper session) throws RepositoryException, IOException {

        // Prefers a random known secure URL and falls back to contextServerURL only while no
        // secure URL is known, as on the first refresh of a site that has none stored yet.
        final String baseUrl = (getContextServerSecureUrls().isEmpty() ? contextServerURL : getContextServerSecureUrl());
        // A blank base URL skips every request and goes to the error branch at the end.
        if (StringUtils.isNotBlank(baseUrl)) {
            // Init http clients if needed
            if (httpClient == null) {
                // Both clients are built on the first call that reaches this point and then
                // reused; getClient later chooses between them.
                httpClient = HttpUtils.initHttpClient(this, false, false);
            }
            if (trustAllHttpClient == null) {
                trustAllHttpClient = HttpUtils.initHttpClient(this, true, false);
            }

            // retrieve cluster informations
            Set<Map<String, Object>> clusterInfo = null;

            // 1rst - check connectivity with the base URL
            try {
                // The single GET both tests connectivity and fetches the cluster description;
                // baseUrl must not end with a slash, because the path is appended as is.
                HttpEntity entity = HttpUtils.executeGetRequest(getClient(), baseUrl + "/cxs/cluster", null, null);

                // Retrieve cluster info
                try {
                    // The reply is read as a raw set of maps, one per cluster node, whose keys
                    // hostAddress, publicPort, data, secureHostAddress and securePort are read
                    // below.
                    clusterInfo = new ObjectMapper().readValue(entity.getContent(), Set.class);
                } finally {
                    // Consuming in finally releases the connection even when parsing throws.
                    EntityUtils.consume(entity);
                }
                // Online is set before the secure URLs are checked, and the store call at the end
                // depends on this state.
                contextServerStatus.setOnlineStatus();
            } catch (IOException e) {
                // Once the status is already in error, the failure is swallowed and clusterInfo
                // stays null, so the null branch below stays quiet too and the lists keep their
                // old values.
                if (!contextServerStatus.isAlreadyInError()) {
                    logger.error("Unable to execute GET request on base URL: ["+baseUrl+"] on site: "+siteKey, e);
                    contextServerStatus.updateErrorStatus(e);
                    throw e;
                }
            }

            List<String> publicUrls = new ArrayList<String>();
            List<String> secureUrls = new ArrayList<String>();


            if (clusterInfo != null) {
                // properties "data" & "secureHostAddress" can be null
                // retrieve & test public/secure addresses
                boolean hasNoDataNodes = false;
                // First pass: a node counts as no-data only when data is present and false; a
                // missing data key counts as a data node.
                for (Map<String, Object> info : clusterInfo) {
                    if (info.get("data") != null && !((Boolean) info.get("data"))) {
                        hasNoDataNodes = true;
                    }
                }

                // 1rst detect presence of "no data" node, if true, retrieve only "no data" nodes
                for (Map<String, Object> info : clusterInfo) {
                    URL publicURL = new URL("http", (String) info.get("hostAddress"), (Integer) info.get("publicPort"), "");
                    // Example: with three nodes whose data is true, missing and false,
                    // hasNoDataNodes is true and only the third node adds URLs; with no explicit
                    // false, every node is kept.
                    if (hasNoDataNodes && (info.get("data") == null || ((Boolean) info.get("data")))) {
                        // ignore data nodes if "no data" nodes exist.
                    } else {
                        publicUrls.add(publicURL.toString());
                        // also check the secure address of the node
                        String secureHostAddress = (String) info.get("secureHostAddress");
                        Integer securePort = (Integer) info.get("securePort");
                        // A missing or zero securePort, or a blank secure host, counts as SSL not
                        // being set up for that node.
                        if (StringUtils.isNotBlank(secureHostAddress) && securePort != null && securePort != 0) {
                            URL secureURL = new URL("https", secureHostAddress, securePort, "");
                            String urlString = secureURL.toString();
                            try {
                                // Any trailing slash is removed before the path is appended, and
                                // the reply body is discarded; only a successful answer matters.
                                HttpEntity secureEntity = HttpUtils.executeGetRequest(getClient(), (urlString.endsWith("/") ? StringUtils.substringBeforeLast(urlString, "/") :urlString) + "/cxs/cluster", null, null);
                                EntityUtils.consume(secureEntity);
                                secureUrls.add(urlString);
                            } catch (IOException ex) {
                                if (!contextServerStatus.isAlreadyInError()) {
                                    logger.error("Unable to execute GET request on Secure URL: ["+urlString+"] on site: "+siteKey, ex);
                                    contextServerStatus.updateErrorStatus(ex);
                                    throw ex;
                                }
                            }
                        } else {
                            // Outside the error state, the first kept node without a secure
                            // address stops the whole refresh with SSL_NOT_SETUP; inside it, the
                            // node just adds a public URL and no secure one.
                            if (!contextServerStatus.isAlreadyInError()) {
                                contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.SSL_NOT_SETUP);
                                throw new IOException("SSL not setup on Apache Unomi.");
                            }
                        }
                    }
                    // Created lazily on the first node, so getClusterNodeInfo returns null until a
                    // refresh gets a cluster reply.
                    if (clusterNodeInfo == null) {
                        clusterNodeInfo = new HashMap<>();
                    }
                    // Reached for ignored data nodes as well; the same public URL seen again
                    // replaces the earlier entry.
                    clusterNodeInfo.put(publicURL.toString(), info);
                }
            } else {
                // The cluster request did not fail but yielded nothing, so the status becomes
                // UNKNOWN and the refresh aborts unless it is already in error.
                if (!contextServerStatus.isAlreadyInError()) {
                    contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.UNKNOWN);
                    throw new IOException("Could not retrieve cluster info on site: " + siteKey);
                }
            }

            // keep the previous addresses if no new ones were found
            Collections.sort(publicUrls);
            // Sorting lets equals spot a real change regardless of the order in which the cluster
            // listed its nodes.
            Collections.sort(secureUrls);
            // An empty result keeps the previous addresses, so a refresh that finds no usable node
            // does not erase the known URLs.
            if (!publicUrls.isEmpty() && !publicUrls.equals(contextServerPublicUrls)) {
                this.contextServerPublicUrls = publicUrls;
            }
            if (!secureUrls.isEmpty() && !secureUrls.equals(contextServerSecureUrls)) {
                this.contextServerSecureUrls = secureUrls;
            }

            // store settings, only once the server answered
            if (contextServerStatus.isContextServerOnline()) {
                // Nothing is written to the repository unless the status reports the server
                // online.
                store(session);
            }
        } else {
            // Without any base URL there is nothing to query; this is the only path in refresh
            // that throws RepositoryException.
            if (!contextServerStatus.isAlreadyInError()) {
                contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.UNKNOWN);
                throw new RepositoryException( " Apache Unomi root URL is not defined on site: " + siteKey);
            }
        }
    }

    /**
     * Remove external Context server settings.
     */
    protected void remove() {
        try {
            // In operating mode "distantPublicationServer" the system session works on the live
            // workspace; otherwise null is passed and the template's own choice applies.
            String wsForOperatingMode = SettingsBean.getInstance().getOperatingMode().equals("distantPublicationServer") ? "live" : null;
            // The callback's TRUE or FALSE result is ignored here; it only tells whether a node
            // was deleted.
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, wsForOperatingMode, null, new JCRCallback<Object>() {
                @Override
                public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    try {
                        JCRNodeWrapper settingsNode = session.getNode("/sites/" + siteKey + "/" + ContextServerSettings.SETTINGS_NODE_NAME);
                        settingsNode.remove();
                        session.save();
                        return Boolean.TRUE;
                    } catch (javax.jcr.PathNotFoundException e) {
                        logger.warn("Node with path [" + e.getMessage() + "] not found!");
                    }
                    return Boolean.FALSE;
                }
            });
        } catch (RepositoryException e) {
            // Repository errors are logged and not rethrown, so the client shutdown below still
            // runs.
            logger.error("Error deleting Apache Unomi settings into the repository.", e);
        }

        // Both clients are closed whatever happened to the node deletion.
        HttpUtils.closeHttpClient(httpClient);
        HttpUtils.closeHttpClient(trustAllHttpClient);
    }

    /**
     * Load external context server settings.
     *
     * @param session the session
     */
    protected void load(JCRSessionWrapper session) {
        // Properties are copied one by one, each only if present, so an absent property keeps the
        // field's current value (e.g. timeout stays at 300); a missing node changes nothing.
        try {
            if (session.nodeExists("/sites/" + siteKey + "/" + ContextServerSettings.SETTINGS_NODE_NAME)) {
                JCRNodeWrapper contextServerSettingsNode = session.getNode("/sites/" + siteKey + "/" + ContextServerSettings.SETTINGS_NODE_NAME);
                // Remembered so getSettingsNodeIdentifier works after load, even before any store.
                settingsNodeUuid = contextServerSettingsNode.getIdentifier();
                if (contextServerSettingsNode.hasProperty("wem:contextServerPublicUrls")) {
                    List<String> urls = new ArrayList<String>();
                    // The multi-valued property is read into a new list that replaces the field,
                    // not merged with it.
                    for (JCRValueWrapper wrapper : contextServerSettingsNode.getProperty("wem:contextServerPublicUrls").getValues()) {
                        urls.add(wrapper.getString());
                    }
                    this.contextServerPublicUrls = urls;
                }
                if (contextServerSettingsNode.hasProperty("wem:contextServerSecureUrls")) {
                    List<String> urls = new ArrayList<String>();
                    for (JCRValueWrapper wrapper : contextServerSettingsNode.getProperty("wem:contextServerSecureUrls").getValues()) {
                        urls.add(wrapper.getString());
                    }
                    this.contextServerSecureUrls = urls;
                }
                if (contextServerSettingsNode.hasProperty("wem:contextServerUsername")) {
                    contextServerUsername = contextServerSettingsNode.getProperty("wem:contextServerUsername").getString();
                }
                if (contextServerSettingsNode.hasProperty("wem:contextServerPassword")) {
                    contextServerPassword = contextServerSettingsNode.getProperty("wem:contextServerPassword").getString();
                }
                if (contextServerSettingsNode.hasProperty("wem:contextServerTrustAllCertificates")) {
                    contextServerTrustAllCertificates = contextServerSettingsNode.getProperty("wem:contextServerTrustAllCertificates").getBoolean();
                }
                if (contextServerSettingsNode.hasProperty("wem:contextServerScope")) {
                    contextServerScope = contextServerSettingsNode.getProperty("wem:contextServerScope").getString();
                }
                if (contextServerSettingsNode.hasProperty("wem:unomiKey")) {
                    unomiKey = contextServerSettingsNode.getProperty("wem:unomiKey").getString();
                }
                if (contextServerSettingsNode.hasProperty("wem:googleAPIKey")) {
                    googleAPIKey = contextServerSettingsNode.getProperty("wem:googleAPIKey").getString();
                }
                if (contextServerSettingsNode.hasProperty("wem:originalSiteKey")) {
                    originalSiteKey = contextServerSettingsNode.getProperty("wem:originalSiteKey").getString();
                }
                if (contextServerSettingsNode.hasProperty("wem:timeoutInMilliseconds")) {
                    timeoutInMilliseconds = contextServerSettingsNode.getProperty("wem:timeoutInMilliseconds").getLong();
                }
            }
        } catch (RepositoryException e) {
            // The error is logged and swallowed; fields already copied before the failure keep
            // their new values.
            logger.error("Error reading Apache Unomi settings from the repository.", e);
        }
    }

    /**
     * Check if Unomi version is compatible with current wem DX version
     *
     * @param unomiVersionRange
     * @return boolean
     */
    public boolean isUnomiCompatible(VersionRange unomiVersionRange) throws UnomiVersionException, IOException {
        try {
            // Reads server information from a random secure URL; the response map must contain
            // serverVersion for the check to go on.
            HttpEntity entity = HttpUtils.executeGetRequest(getClient(), getContextServerSecureUrl() + "/cxs/privacy/info", null, null);

            // Retrieve serverInfo
            Map<String, Object> serverInfo = new ObjectMapper().readValue(entity.getContent(), Map.class);

            EntityUtils.consume(entity);

            // A reply without serverVersion sets INCOMPATIBLE_VERSION and throws
            // UnomiVersionException, which the IOException handler below does not catch.
            if (!serverInfo.containsKey("serverVersion")) {
                contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.INCOMPATIBLE_VERSION);
                throw new UnomiVersionException("Could not check Apache Unomi version with setting from site: " + originalSiteKey + ", " +
                        "which mean that your current version of Apache Unomi is outdated and so not compatible with this version of Marketing Factory. " +
                        "Please update your Apache Unomi then restart this module.");
            }

            unomiVersion = (String) serverInfo.get("serverVersion");

            // Everything from the first '-' is dropped before parsing, e.g. "1.5.3-SNAPSHOT"
            // becomes "1.5.3"; with range [1.5,2) that version is included and the status goes
            // online.
            boolean isCompatible = unomiVersionRange.includes(new Version(StringUtils.substringBefore(unomiVersion, "-")));
            if (isCompatible) {
                contextServerStatus.setOnlineStatus();
            } else {
                contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.INCOMPATIBLE_VERSION);
            }
            return isCompatible;
        } catch (IOException e) {
            // As in refresh, only the first connection failure is reported; later ones fall
            // through to return false.
            if (!contextServerStatus.isAlreadyInError()) {
                contextServerStatus.updateErrorStatus(e);
                throw new IOException("Connection refused with setting from site: " + originalSiteKey + ", " +
                        "ensure that your Apache Unomi server is started and accessible then restart this module.");
            }
        }
        // Reached only when an IOException was swallowed because the status was already in error.
        return false;
    }

    /**
     * Post items to the given path of the server
     *
     * @param json : json string wrapping data to send to unomi.
     * @throws IOException
     */
    public void registerItems(String path, String json) throws IOException {
        // The path is appended to a random secure URL, so it should start with "/"; the response
        // body is consumed and discarded.
        HttpEntity entity = HttpUtils.executePostRequest(getClient(), getContextServerSecureUrl() + path, json, null, null);

        EntityUtils.consume(entity);
    }

    /**
     * Retrieve goal report from server
     * 
     * @param json : json string wrapping data to send to unomi.
     * @return GoalReport
     * @throws IOException
     */
    public GoalReport getGoalReport(String path, String json) throws IOException {

        HttpEntity entity = HttpUtils.executePostRequest(getClient(), getContextServerSecureUrl() + path, json, null, null);
        GoalReport goalReport;
        try {
            // Consuming in finally releases the connection even when the reply cannot be mapped to
            // GoalReport.
            goalReport = new ObjectMapper().readValue(entity.getContent(), GoalReport.class);
        } finally {
            EntityUtils.consume(entity);
        }

        return goalReport;

    }

    /**
     * Retrieve data from query server side
     * 
     * @param json : json string wrapping data to send to unomi.
     * @return the query result
     * @throws IOException
     */
    public Map<String, Long> executeQuery(String path, String json) throws IOException {

        HttpEntity entity = HttpUtils.executePostRequest(getClient(), getContextServerSecureUrl() + path, json, null, null);
        // The reply must be a JSON object whose values all convert to Long, such as counts keyed
        // by name.
        Map<String, Long> result = new ObjectMapper().readValue(entity.getContent(), new TypeReference<Map<String, Long>>() {
        });

        EntityUtils.consume(entity);
        return result;
    }


    /**
     * Gets configured http client (Trust all or not)
     *
     * @return http client
     */
    protected CloseableHttpClient getClient() {
        // Auto-unboxes the trust-all flag; before refresh has built the clients, either branch
        // yields null.
        return contextServerTrustAllCertificates ? trustAllHttpClient : httpClient;
    }

    /**
     * Writes every persisted field to the settings node, creating it with type
     * wemnt:contextServerSettings when the path is missing, and saves only if at least one
     * property changed.
     */
    private void store(JCRSessionWrapper session) throws RepositoryException {
        JCRNodeWrapper settingsNode;
        try {
            settingsNode = session.getNode("/sites/" + siteKey + "/" + ContextServerSettings.SETTINGS_NODE_NAME);
        } catch (javax.jcr.PathNotFoundException e) {
            // The site node itself must exist; only the settings child is created on demand.
            settingsNode = session.getNode("/sites/" + siteKey).addNode(ContextServerSettings.SETTINGS_NODE_NAME, "wemnt:contextServerSettings");
        }
        // The identifier is refreshed even when nothing changes, covering the case where the node
        // was just created.
        settingsNodeUuid = settingsNode.getIdentifier();
        // Each setProperty reports whether it touched the node; the non-short-circuit |= makes
        // every later call run even after an earlier one returned true.
        boolean doSave = setProperty(settingsNode, "wem:contextServerPublicUrls", getContextServerPublicUrls());
        doSave |= setProperty(settingsNode, "wem:contextServerSecureUrls", getContextServerSecureUrls());
        doSave |= setProperty(settingsNode, "wem:contextServerUsername", getContextServerUsername());
        doSave |= setProperty(settingsNode, "wem:contextServerPassword", getContextServerPassword());
        doSave |= setProperty(settingsNode, "wem:contextServerTrustAllCertificates", getContextServerTrustAllCertificates());
        doSave |= setProperty(settingsNode, "wem:contextServerScope", getContextServerScope());
        // getUnomiKey maps null to "", so this property is written as an empty string instead of
        // being removed.
        doSave |= setProperty(settingsNode, "wem:unomiKey", getUnomiKey());
        doSave |= setProperty(settingsNode, "wem:googleAPIKey", getGoogleAPIKey());
        doSave |= setProperty(settingsNode, "wem:timeoutInMilliseconds", getTimeoutInMilliseconds());

        // On a distantPublicationServer the original site key is not written, so any value already
        // on the node stays untouched.
        if (!SettingsBean.getInstance().getOperatingMode().equals("distantPublicationServer")) {
            doSave |= setProperty(settingsNode, "wem:originalSiteKey", getOriginalSiteKey());
        }

        // Skipping the save when nothing changed avoids writing the node on every refresh.
        if (doSave) {
            session.save();
        }
    }

    /**
     * A null value removes an existing property; an equal string leaves it alone; otherwise it is
     * set, and true means the node was modified.
     */
    private boolean setProperty(JCRNodeWrapper node, String propertyName, String value) throws RepositoryException {
        if (value == null) {
            if (node.hasProperty(propertyName)) {
                node.getProperty(propertyName).remove();
                return true;
            }
            return false;
        }
        if (node.hasProperty(propertyName) && StringUtils.equals(node.getProperty(propertyName).getString(), value)) {
            return false;
        }
        node.setProperty(propertyName, value);
        return true;
    }

    /**
     * Comparing a Boolean with the primitive from getBoolean unboxes it, so equal flags count as
     * unchanged.
     */
    private boolean setProperty(JCRNodeWrapper node, String propertyName, Boolean value) throws RepositoryException {
        if (value == null && node.hasProperty(propertyName)) {
            node.getProperty(propertyName).remove();
            return true;
        }
        if (node.hasProperty(propertyName) && value == node.getProperty(propertyName).getBoolean()) {
            return false;
        }
        node.setProperty(propertyName, value.booleanValue());
        return true;
    }

    /**
     * Only an existing property with the same number is left untouched; anything else is written.
     */
    private boolean setProperty(JCRNodeWrapper node, String propertyName, long value) throws RepositoryException {
        if (node.hasProperty(propertyName) && value == node.getProperty(propertyName).getLong()) {
            return false;
        }
        node.setProperty(propertyName, value);
        return true;
    }

    /**
     * Compares ignoring order: old [a,b] against new [b,a] has equal sizes and leaves no unmatched
     * old value, so nothing is written.
     */
    private boolean setProperty(JCRNodeWrapper node, String propertyName, List<String> newValues) throws RepositoryException {
        boolean modified = false;
        if (node.hasProperty(propertyName) && node.getProperty(propertyName).isMultiple()) {
            JCRValueWrapper[] oldValues = node.getProperty(propertyName).getValues();
            // A different count is already a change, e.g. old [a] against new [a,b].
            if (newValues.size() != oldValues.length) {
                modified = true;
            }
            List<String> vals = new ArrayList<String>();
            for (JCRValueWrapper v : oldValues) {
                vals.add(v.getString());
            }
            // Each new value removes one matching old value; leftovers mean the old list held
            // something the new one lacks, e.g. old [a,a] against new [a,b] leaves [a].
            for (String newValue : newValues) {
                if (vals.contains(newValue)) {
                    vals.remove(newValue);
                }
            }

            if (vals.size() != 0) {
                modified = true;
            }
        }

        // A missing property is always written, even when newValues is empty.
        if (node.hasProperty(propertyName) && !modified) {
            return false;
        }
        node.setProperty(propertyName, newValues.toArray(new String[newValues.size()]));
        return true;
    }

    /**
     * Gets (random) url of Apache Unomi server
     *
     * @return context server url
     */
    public String getContextServerPublicUrl() {
        if (!contextServerPublicUrls.isEmpty()) {
            String url = contextServerPublicUrls.get(random.nextInt(contextServerPublicUrls.size()));
            return url.endsWith("/") ? StringUtils.substringBeforeLast(url, "/") : url;
        }
        return null;
    }

    /**
     * Same random pick for secure URLs; every request method and the base URL in refresh build
     * their endpoints from it.
     */
    public String getContextServerSecureUrl() {
        if (!contextServerSecureUrls.isEmpty()) {
            String url = contextServerSecureUrls.get(random.nextInt(contextServerSecureUrls.size()));
            return url.endsWith("/") ? StringUtils.substringBeforeLast(url, "/") : url;
        }
        return null;
    }

    /**
     * Gets cluster node info.
     *
     * @return the cluster node info
     */
    public Map<String, Map<String, Object>> getClusterNodeInfo() {
        // Null until a refresh has received a cluster reply.
        return clusterNodeInfo;
    }

    /**
     * Gets site key.
     *
     * @return the site key
     */
    public String getSiteKey() {
        return siteKey;
    }

    /**
     * Get true if all certificates should be trusted
     *
     * @return true if all certificates should be trusted, false otherwise
     */
    public Boolean getContextServerTrustAllCertificates() {
        return contextServerTrustAllCertificates;
    }

    /**
     * Sets true if all certificates should be trusted
     *
     * @param contextServerTrustAllCertificates true if all certificates should be trusted, false otherwise
     */
    public void setContextServerTrustAllCertificates(Boolean contextServerTrustAllCertificates) {
        this.contextServerTrustAllCertificates = contextServerTrustAllCertificates;
    }

    /**
     * Gets context server username for basic authentication
     *
     * @return context server username for basic authentication
     */
    public String getContextServerUsername() {
        return contextServerUsername;
    }

    /**
     * Sets context server username for basic authentication
     *
     * @param contextServerUsername context server username for basic authentication
     */
    public void setContextServerUsername(String contextServerUsername) {
        this.contextServerUsername = contextServerUsername;
    }

    /**
     * Gets context server password for basic authentication
     *
     * @return context server password for basic authentication
     */
    public String getContextServerPassword() {
        return contextServerPassword;
    }

    /**
     * Sets context server password for basic authentication
     *
     * @param contextServerPassword context server password for basic authentication
     */
    public void setContextServerPassword(String contextServerPassword) {
        this.contextServerPassword = contextServerPassword;
    }

    /**
     * Gets context server urls.
     *
     * @return the context server urls
     */
    public List<String> getContextServerPublicUrls() {
        // Returns the field itself, so a caller's changes alter what store later writes and what
        // the random getter picks from.
        return contextServerPublicUrls;
    }

    public List<String> getContextServerSecureUrls() {
        return contextServerSecureUrls;
    }

    /**
     * Gets context server url.
     *
     * @return the context server url
     */
    public String getContextServerURL() {
        return contextServerURL;
    }

    /**
     * Sets context server url.
     *
     * @param contextServerURL the context server url
     */
    public void setContextServerURL(String contextServerURL) {
        this.contextServerURL = contextServerURL;
    }

    /**
     * Gets the setting node identifier,
     *
     * @return the setting node identifier,
     */
    public String getSettingsNodeIdentifier() {
        return settingsNodeUuid;
    }

    /**
     * Gets context server scope.
     *
     * @return the context server scope
     */
    public String getContextServerScope() {
        return contextServerScope;
    }

    /**
     * Sets context server scope.
     *
     * @param contextServerScope the context server scope
     */
    public void setContextServerScope(String contextServerScope) {
        this.contextServerScope = contextServerScope;
    }

    /**
     * Gets unomi key
     *
     * @return the unomi key
     */
    public String getUnomiKey() {
        // Null or empty becomes "", so callers and store never see null here.
        return StringUtils.isEmpty(unomiKey) ? "" : unomiKey;
    }

    /**
     * Sets unomi key
     *
     * @param unomiKey the unomi key
     */
    public void setUnomiKey(String unomiKey) {
        this.unomiKey = unomiKey;
    }

    /**
     * Gets google API key
     *
     * @return the google api key
     */
    public String getGoogleAPIKey() {
        return googleAPIKey;
    }

    /**
     * Sets google api key
     *
     * @param googleAPIKey the google api key
     */
    public void setGoogleAPIKey(String googleAPIKey) {
        this.googleAPIKey = googleAPIKey;
    }

    /**
     * Gets original site key
     *
     * @return the original site key
     */
    public String getOriginalSiteKey() {
        return originalSiteKey;
    }

    /**
     * Sets original site key
     *
     * @param originalSiteKey the original site key
     */
    public void setOriginalSiteKey(String originalSiteKey) {
        this.originalSiteKey = originalSiteKey;
    }

    /**
     * Gets timeout in milliseconds.
     *
     * @return timeout in milliseconds
     */
    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    /**
     * Sets timeout in milliseconds.
     *
     * @param timeoutInMilliseconds timeout in milliseconds
     */
    public void setTimeoutInMilliseconds(long timeoutInMilliseconds) {
        this.timeoutInMilliseconds = timeoutInMilliseconds;
    }

    /**
     * Gets Server Status
     *
     * @return ServerStatus
     */
    public ContextServerStatus getContextServerStatus() {
        // The status object is shared, not copied, so callers see the changes that refresh and
        // isUnomiCompatible make later.
        return contextServerStatus;
    }

    /**
     * Gets Unomi server version
     *
     * @return String
     */
    public String getUnomiVersion() {
        // Holds the raw string with any suffix, e.g. "1.5.3-SNAPSHOT"; the suffix is stripped only
        // for the compatibility check.
        return unomiVersion;
    }
}
