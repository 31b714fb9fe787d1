/*
 * Holds one OSGi factory configuration for the connection to an Apache Unomi server, together with
 * the cluster state discovered from it. activate copies the configuration attributes into fields.
 * refresh then creates the HTTP clients if they are missing, reads /cxs/cluster, probes the
 * selected nodes, stores their public and internal URLs, and finally runs the version check and
 * site scope creation. The URL getters pick a random node from the stored lists and fall back to
 * the configured URL before any node has been discovered. Each network step reports into one
 * shared ContextServerStatus, whose error state decides whether a failure is rethrown or
 * swallowed.
 */
package org.selveno.modules.jexperience.admin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.unomi.api.Metadata;
import org.apache.unomi.api.Scope;
import org.apache.unomi.api.ServerInfo;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.internal.HttpUtils;
import org.selveno.modules.jexperience.appcues.AppcuesUtils;
import org.selveno.modules.jexperience.filters.ssr.impl.SSRServiceImpl;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.sites.SelvenoSitesService;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REQUIRE keeps the component inactive until a configuration exists for the pid, and factory =
 * true allows several instances, each with its own service pid and its own copy of all the state
 * below.
 */
@Component(configurationPid = "org.selveno.modules.jexperience.settings", service = ContextServerSettings.class, configurationPolicy = ConfigurationPolicy.REQUIRE)
@Designate(ocd = ContextServerSettings.Config.class, factory = true)
public class ContextServerSettings {

    private static final Logger logger = LoggerFactory.getLogger(ContextServerSettings.class);
    /**
     * Property keys generated from Config start with this prefix, because OSGi metatype turns each
     * single underscore in a method name into a dot, so jexperience_siteKey becomes
     * jexperience.siteKey.
     */
    private static final String PREFIX = "jexperience.";

    private String pid;
    /**
     * Last path segment of the file-install file name, or the service pid for programmatic
     * configurations; it appears in log and exception messages only.
     */
    private String configKey;

    private String siteKey;

    private String contextServerURL;

    /**
     * Replaced only by refresh, and only with a sorted, non-empty list that differs from the
     * current one, so a refresh that selects no node keeps the previous URLs.
     */
    private List<String> contextServerPublicUrls = new ArrayList<>();

    /**
     * Filled in parallel with the public list, with "-" added for each selected node that gets no
     * internal address, then sorted independently.
     */
    private List<String> contextServerInternalUrls = new ArrayList<>();

    private List<String> excludedDevicesClasses = new ArrayList<>();

    private String contextServerPublicUrlOverride;

    private Boolean contextServerTrustAllCertificates = false;

    private Boolean contextServerUsePublicAddressesForAdmin = false;

    private String contextServerUsername = null;

    private String contextServerPassword = null;

    /**
     * Shared by the public and internal URL getters, so successive calls may return different
     * nodes of the cluster.
     */
    private Random random = new Random();

    /**
     * Created on the first refresh that has a base URL and reused afterwards; refresh uses it when
     * called with withTimeOut set to true.
     */
    private CloseableHttpClient httpClient;

    /**
     * Created next to httpClient with the opposite flag; it serves refresh when withTimeOut is
     * false and every call in isUnomiCompatible and checkSiteScopes.
     */
    private CloseableHttpClient adminHttpClient;

    /**
     * Closed and set to null only by resetAsyncClient, after which the next refresh builds a new
     * one.
     */
    private AsyncHttpClientWrapper asyncHttpClient;

    private String unomiKey;

    private String googleAPIKey;

    private String contextServerCookieName;

    private ContextServerStatus contextServerStatus;

    private long timeoutInMilliseconds = 1500;

    /**
     * Stays null until refresh reads cluster info with at least one node; keys are public URLs,
     * entries are overwritten on later refreshes and never removed here, and every node returned
     * is stored, not only the selected ones.
     */
    private Map<String, Map<String, Object>> clusterNodeInfo;

    private String ipForwardingHeaderName;

    private int poolMaxTotal = 200;

    private Map<String, String> appcuesMapping = new HashMap<>();

    private List<String> SSRLookupRecursionStoppingNodeTypes = SSRServiceImpl.DEFAULT_SSR_LOOKUP_STOPPING_NODETYPES;

    private int SSRLookupTimeoutInMilliseconds = SSRServiceImpl.DEFAULT_SSR_LOOKUP_TIMEOUT_MILLISECONDS;

    private String felixFileName;

    /**
     * Set once in activate; true when there is no pid or no property key starts with PREFIX.
     */
    private boolean configurationEmpty;

    /**
     * Creating the status here means getContextServerStatus never returns null, even before
     * activate or refresh.
     */
    public ContextServerSettings() {
        contextServerStatus = new ContextServerStatus();
    }

    @Activate
    public void activate(Config config, Map<String, ?> props) {
        // pid must be assigned before the next line, because isConfigurationEmpty reads the field
        // rather than the map.
        pid = (String) props.get(Constants.SERVICE_PID);
        configurationEmpty = isConfigurationEmpty(props);
        String fileName = (String) props.get("felix.fileinstall.filename");
        // For example, a file name of "/etc/a/b.cfg" gives the configKey "b.cfg".
        if (StringUtils.isNotBlank(fileName)) {
            // This is a Felix ConfigAdmin deployed configuration
            configKey = StringUtils.substringAfterLast(fileName, "/");
            felixFileName = fileName;
        } else {
            // This is a programmatic configuration
            configKey = (String) props.get(Constants.SERVICE_PID);
        }
        siteKey = config.jexperience_siteKey();
        contextServerURL = config.jexperience_jCustomerURL();
        contextServerPublicUrlOverride = config.jexperience_jCustomerPublicURL();
        contextServerPassword = config.jexperience_jCustomerPassword();
        contextServerUsername = config.jexperience_jCustomerUsername();
        contextServerTrustAllCertificates = config.jexperience_jCustomerTrustAllCertificates();
        contextServerUsePublicAddressesForAdmin = config.jexperience_jCustomerUsePublicAddressesForAdmin();
        unomiKey = config.jexperience_jCustomerKey();
        googleAPIKey = config.jexperience_googleAPIKey();
        timeoutInMilliseconds = config.jexperience_timeoutInMilliseconds();
        contextServerCookieName = config.jexperience_jCustomerCookieName();
        ipForwardingHeaderName = config.jexperience_ipForwardingHeaderName();
        poolMaxTotal = config.jexperience_httpConnectionPoolMax();
        // A comma-separated value such as "a, b" becomes ["a", "b"]; a blank value keeps the SSR
        // service default list.
        SSRLookupRecursionStoppingNodeTypes = getStringsProperty(config.jexperience_SSRLookupRecursionStoppingNodeTypes(), SSRServiceImpl.DEFAULT_SSR_LOOKUP_STOPPING_NODETYPES);
        SSRLookupTimeoutInMilliseconds = config.jexperience_SSRLookupTimeoutInMilliseconds();
        excludedDevicesClasses = getStringsProperty(config.jexperience_excludedDevicesClasses(), Collections.emptyList());

        // The mapping is parsed from the raw property map, not from Config, so keys that Config
        // does not declare are also seen.
        setAppcuesMapping(AppcuesUtils.parseAppcuesMappings(props));
    }
    /**
     * The base URL comes from getContextServerURL, so the first call targets the configured URL
     * and later calls target a random discovered node. Failures are thrown only when the status is
     * not already in error; while it stays in error, refresh runs through without throwing.
     */
    public void refresh(boolean withTimeOut) throws RepositoryException, IOException {
        logger.debug("Refreshing configuration: {}", configKey);
        String baseUrl = getContextServerURL();
        if (StringUtils.isNotBlank(baseUrl)) {
            if (httpClient == null) {
                httpClient = HttpUtils.initHttpClient(this, true, poolMaxTotal);
            }
            if (adminHttpClient == null) {
                adminHttpClient = HttpUtils.initHttpClient(this, false, poolMaxTotal);
            }
            if (asyncHttpClient == null) {
                asyncHttpClient = initAsyncHttpClient();
            }
            Set<Map<String, Object>> clusterInfo = null;
            try {
                // withTimeOut selects httpClient instead of adminHttpClient for the cluster read
                // and for every node probe below.
                HttpEntity entity = HttpUtils.executeGetRequest(withTimeOut ? getHttpClient() : getAdminHttpClient(), baseUrl + "/cxs/cluster", null, null);
                try {
                    clusterInfo = WemUtils.getObjectMapper().readValue(entity.getContent(), Set.class);
                } finally {
                    // Consuming the entity in finally releases the connection even when JSON
                    // parsing fails.
                    EntityUtils.consume(entity);
                }
                // Marks the server online as soon as the cluster read succeeds; the node probes
                // and the version check can still change this later in the same call.
                contextServerStatus.setOnlineStatus();
            } catch (IOException e) {
                // On a repeated failure the exception is swallowed and clusterInfo stays null, so
                // the code below finds no cluster info and, because the status is in error, does
                // not throw either.
                if (!contextServerStatus.isAlreadyInError()) {
                    logger.error("Unable to execute GET request on base URL: [" + baseUrl + "] for config: " + configKey, e);
                    contextServerStatus.updateErrorStatus(e);
                    throw e;
                }
            }
            List<String> publicUrls = new ArrayList<>();
            List<String> internalUrls = new ArrayList<>();
            if (clusterInfo != null) {
                // Only an explicit data value of false counts; nodes without a data entry are
                // treated like data nodes.
                boolean hasNoDataNodes = false;
                for (Map<String, Object> info : clusterInfo) {
                    if (info.get("data") != null && !((Boolean)info.get("data"))) {
                        hasNoDataNodes = true;
                    }
                }
                for (Map<String, Object> info : clusterInfo) {
                    // A malformed or missing publicHostAddress makes the URL constructor throw an
                    // IOException subtype out of refresh, outside the surrounding try blocks.
                    URL publicUrl = new URL((String)info.get("publicHostAddress"));
                    // When at least one node reports data=false, only those nodes are selected;
                    // otherwise every node is. For example, with data flags true, true and false,
                    // only the third node enters the URL lists.
                    if (!hasNoDataNodes || info.get("data") != null && !((Boolean)info.get("data"))) {
                        publicUrls.add(publicUrl.toString());
                        String urlString = null;
                        // In public-address mode, the public URL is probed and "-" is added to the
                        // internal list.
                        if (contextServerUsePublicAddressesForAdmin) {
                            urlString = publicUrl.toString();
                            internalUrls.add("-");
                        } else {
                            String internalHostAddress = (String) info.get("internalHostAddress");
                            if (StringUtils.isNotBlank(internalHostAddress)) {
                                URL internalURL = new URL(internalHostAddress);
                                urlString = internalURL.toString();
                                internalUrls.add(urlString);
                            } else {
                                internalUrls.add("-");
                            }
                        }

                        // Each selected node is probed on its own /cxs/cluster with the same
                        // client as the first read, so an unreachable node fails the refresh while
                        // the status is not yet in error.
                        if (StringUtils.isNotBlank(urlString)) {
                            try {
                                HttpEntity entity1 = HttpUtils.executeGetRequest(withTimeOut ? getHttpClient() : getAdminHttpClient(), (urlString.endsWith("/") ? StringUtils.substringBeforeLast(urlString, "/") : urlString) + "/cxs/cluster", null, null);
                                EntityUtils.consume(entity1);
                            } catch (IOException ex) {
                                if (!contextServerStatus.isAlreadyInError()) {
                                    logger.error("Could not reach Apache Unomi for config " + configKey + " using the url " + urlString, ex);
                                    contextServerStatus.updateErrorStatus(ex);
                                    throw ex;
                                }
                            }
                        } else if (!contextServerStatus.isAlreadyInError()) {
                            contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.UNKNOWN);
                            throw new RepositoryException("Apache Unomi root URL is not defined for config: " + configKey);
                        }
                    }

                    // The map is created lazily, so getClusterNodeInfo returns null until a
                    // cluster read returns at least one node.
                    if (clusterNodeInfo == null) {
                        clusterNodeInfo = new HashMap<>();
                    }
                    clusterNodeInfo.put(publicUrl.toString(), info);
                }
            } else if (!contextServerStatus.isAlreadyInError()) {
                contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.UNKNOWN);
                throw new IOException("Could not retrieve cluster info for config: " + configKey);
            }
            // The discovered lists are stored only while the status is online, so URLs found
            // during an errored refresh are discarded.
            if (contextServerStatus.isContextServerOnline()) {
                // Sorting both lists makes the equals comparison ignore the order in which the
                // cluster returned its nodes.
                Collections.sort(publicUrls);
                Collections.sort(internalUrls);
                if (!publicUrls.isEmpty() && !publicUrls.equals(contextServerPublicUrls)) {
                    contextServerPublicUrls = publicUrls;
                }
                if (!internalUrls.isEmpty() && !internalUrls.equals(contextServerInternalUrls)) {
                    contextServerInternalUrls = internalUrls;
                }
            }
            // Both calls report only through contextServerStatus; the boolean result is ignored,
            // and checkSiteScopes returns early unless the version check left the status online.
            isUnomiCompatible();
            checkSiteScopes();
        } else if (!contextServerStatus.isAlreadyInError()) {
            contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.UNKNOWN);
            throw new RepositoryException("Apache Unomi root URL is not defined for config: " + configKey);
        }
    }

    /**
     * Reads /cxs/privacy/info with the admin client and compares the server version with
     * JExperienceConfigFactory.UNOMI_VERSION_RANGE. It returns true only when that check passes;
     * an I/O failure returns false and sets the error status only if it was not already set.
     */
    public boolean isUnomiCompatible() {
        boolean isCompatible = false;
        try {
            HttpEntity entity = HttpUtils.executeGetRequest(getAdminHttpClient(), getContextServerURL() + "/cxs/privacy/info", null, null);
            ServerInfo serverInfo = WemUtils.getObjectMapper().readValue(entity.getContent(), ServerInfo.class);
            EntityUtils.consume(entity);
            if (serverInfo != null && StringUtils.isNotBlank(serverInfo.getServerVersion())) {
                String unomiVersion = serverInfo.getServerVersion();
                // Anything after the first dash is removed before parsing, so "2.4.0-SNAPSHOT" is
                // checked as OSGi version 2.4.0.
                isCompatible = JExperienceConfigFactory.UNOMI_VERSION_RANGE.includes(new Version(StringUtils.substringBefore(unomiVersion, "-")));
                if (isCompatible) {
                    contextServerStatus.setOnlineStatus();
                } else {
                    contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.INCOMPATIBLE_VERSION);
                    contextServerStatus.setErrorMessage("Your version of Apache Unomi is not compatible with this version of jExperience, please refer to the documentation on our website or contact Selveno support team. Current Apache Unomi version = " + unomiVersion + " - jExperience required version range = " + JExperienceConfigFactory.UNOMI_VERSION_RANGE);
                }
            } else {
                // A response without a server version is treated as an incompatible version, not
                // as an I/O error.
                contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.INCOMPATIBLE_VERSION);
                contextServerStatus.setErrorMessage("Could not check Apache Unomi version, which mean that your current version of Apache Unomi is outdated and so not compatible with this version of jExperience. Please update your Apache Unomi then restart this module.");
            }
        } catch (IOException e) {
            if (!contextServerStatus.isAlreadyInError()) {
                contextServerStatus.updateErrorStatus(e);
            }
        }
        return isCompatible;
    }

    /**
     * Makes sure every site that needs one has a server scope named after its site key. It fetches
     * the existing scope ids once, then posts a new scope for each site that is missing from them.
     */
    public void checkSiteScopes() {
        if (!contextServerStatus.isContextServerOnline()) {
            return;
        }

        List<String> jCustomerScopeIDs = new ArrayList<>();
        try {
            HttpEntity entity = HttpUtils.executeGetRequest(getAdminHttpClient(), getContextServerURL() + "/cxs/scopes", null, null);
            List<Scope> jCustomerScopes = WemUtils.getObjectMapper().readValue(entity.getContent(), new TypeReference<List<Scope>>() {
            });
            EntityUtils.consume(entity);
            if (jCustomerScopes != null) {
                // Only item ids are compared, so an existing scope with the same id is never
                // posted again, whatever its other metadata.
                jCustomerScopeIDs.addAll(jCustomerScopes.stream().map(jCustomerScope -> jCustomerScope.getItemId()).collect(Collectors.toList()));
            }
            // create missing scope if needed
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                for (JCRSiteNode jcrSiteNode : SelvenoSitesService.getInstance().getSitesNodeList(session)) {
                    // A site qualifies when its installed module list is present, it is
                    // "systemsite" or has the "jexperience" module installed, and no scope with
                    // its key exists yet.
                    boolean isModuleEnableOnSite = jcrSiteNode.getInstalledModules() != null && ((StringUtils.equals(jcrSiteNode.getSiteKey(), "systemsite") || jcrSiteNode.getInstalledModules().contains("jexperience")) && !jCustomerScopeIDs.contains(jcrSiteNode.getSiteKey()));
                    if (isModuleEnableOnSite) {
                        Scope siteScope = newScope(jcrSiteNode.getSiteKey());
                        try {
                            logger.info("Creating jCustomer scope {}", jcrSiteNode.getSiteKey());
                            // The POST uses the admin client; its response body is consumed and
                            // not read, so server-side rejections that do not raise an IOException
                            // go unnoticed here.
                            EntityUtils.consume(HttpUtils.executePostRequest(getAdminHttpClient(), getContextServerURL() + "/cxs/scopes/", WemUtils.getObjectMapper().writeValueAsString(siteScope), null, null));
                        } catch (IOException e) {
                            // Wrapping in RepositoryException lets the failure leave the session
                            // callback; it ends the loop, so later sites wait for the next call,
                            // and the outer catch records it in the status.
                            throw new RepositoryException("Error serializing scope " + siteScope, e);
                        }

                    }
                }
                return null;
            });

        } catch (RepositoryException | IOException e) {
            if (!contextServerStatus.isAlreadyInError()) {
                contextServerStatus.updateErrorStatus(e);
            }
        }
    }

    /**
     * The scope's item id, metadata id, name and scope all equal the site key, and the scope is
     * created enabled.
     */
    private Scope newScope(String siteName) {
        Scope scope = new Scope();
        Metadata metadata = new Metadata();
        metadata.setId(siteName);
        metadata.setName(siteName);
        metadata.setScope(siteName);
        metadata.setEnabled(true);
        scope.setItemId(metadata.getId());
        scope.setScope(metadata.getScope());
        scope.setMetadata(metadata);
        return scope;
    }

    public String getConfigKey() {
        return configKey;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public CloseableHttpClient getAdminHttpClient() {
        return adminHttpClient;
    }

    public AsyncHttpClient getAsyncHttpClient() {
        return asyncHttpClient;
    }

    /**
     * The override is a template: "$WEBAPP_CONTEXT/proxy/$CURRENT_SITE" with webappContext "/ctx"
     * and siteKey "s1" gives "/ctx/proxy/s1". An empty override falls back to a random discovered
     * public URL, which is null before any successful refresh.
     */
    public String getContextServerClientSideUrl(String webappContext, String siteKey) {
        String url = getContextServerPublicUrlOverride();
        if (StringUtils.isNotEmpty(url)) {
            return url.replace("$CURRENT_SITE", siteKey).replace("$WEBAPP_CONTEXT", webappContext);
        } else {
            return getContextServerPublicUrl();
        }
    }

    public String getContextServerPublicUrl() {
        if (!contextServerPublicUrls.isEmpty()) {
            // With three stored URLs, nextInt(3) yields 0, 1 or 2, so each call may return a
            // different node.
            String url = contextServerPublicUrls.get(random.nextInt(contextServerPublicUrls.size()));
            // Only one trailing slash is removed, so callers can append paths such as
            // "/cxs/cluster" directly.
            return url.endsWith("/") ? StringUtils.substringBeforeLast(url, "/") : url;
        } else {
            return null;
        }
    }

    public String getContextServerInternalUrl() {
        if (!contextServerInternalUrls.isEmpty()) {
            String url = contextServerInternalUrls.get(random.nextInt(contextServerInternalUrls.size()));
            return url.endsWith("/") ? StringUtils.substringBeforeLast(url, "/") : url;
        } else {
            return null;
        }
    }

    public Map<String, Map<String, Object>> getClusterNodeInfo() {
        return clusterNodeInfo;
    }

    public String getSiteKey() {
        return siteKey;
    }

    /**
     * The deprecated setters below only change the field; the next activation of the component
     * overwrites it from Config.
     */
    @Deprecated
    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    public Boolean getContextServerTrustAllCertificates() {
        return contextServerTrustAllCertificates;
    }

    @Deprecated
    public void setContextServerTrustAllCertificates(Boolean contextServerTrustAllCertificates) {
        this.contextServerTrustAllCertificates = contextServerTrustAllCertificates;
    }

    public Boolean getContextServerUsePublicAddressesForAdmin() {
        return contextServerUsePublicAddressesForAdmin;
    }

    @Deprecated
    public void setContextServerUsePublicAddressesForAdmin(Boolean contextServerUsePublicAddressesForAdmin) {
        this.contextServerUsePublicAddressesForAdmin = contextServerUsePublicAddressesForAdmin;
    }

    public String getContextServerUsername() {
        return contextServerUsername;
    }

    @Deprecated
    public void setContextServerUsername(String contextServerUsername) {
        this.contextServerUsername = contextServerUsername;
    }

    public String getContextServerPassword() {
        return contextServerPassword;
    }

    @Deprecated
    public void setContextServerPassword(String contextServerPassword) {
        this.contextServerPassword = contextServerPassword;
    }

    public String getContextServerPublicUrlOverride() {
        return contextServerPublicUrlOverride;
    }

    @Deprecated
    public void setContextServerPublicUrlOverride(String contextServerPublicUrlOverride) {
        this.contextServerPublicUrlOverride = contextServerPublicUrlOverride;
    }

    public List<String> getContextServerPublicUrls() {
        return contextServerPublicUrls;
    }

    public List<String> getContextServerInternalUrls() {
        return contextServerInternalUrls;
    }

    /**
     * The configured URL is used only while no public URL has been discovered, in public-address
     * mode or when the internal list is empty; otherwise a random internal entry is returned.
     */
    public String getContextServerURL() {
        if (contextServerUsePublicAddressesForAdmin || contextServerInternalUrls.isEmpty()) {
            return getContextServerPublicUrl() != null ? getContextServerPublicUrl() : contextServerURL;
        } else {
            return getContextServerInternalUrl();
        }
    }

    @Deprecated
    public void setContextServerURL(String contextServerURL) {
        this.contextServerURL = contextServerURL;
    }

    /**
     * Never returns null: an unset or empty key comes back as the empty string.
     */
    public String getUnomiKey() {
        return StringUtils.isEmpty(unomiKey) ? "" : unomiKey;
    }

    @Deprecated
    public void setUnomiKey(String unomiKey) {
        this.unomiKey = unomiKey;
    }

    public String getGoogleAPIKey() {
        return googleAPIKey;
    }

    @Deprecated
    public void setGoogleAPIKey(String googleAPIKey) {
        this.googleAPIKey = googleAPIKey;
    }

    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    @Deprecated
    public void setTimeoutInMilliseconds(long timeoutInMilliseconds) {
        this.timeoutInMilliseconds = timeoutInMilliseconds;
    }

    public String getContextServerCookieName() {
        return contextServerCookieName;
    }

    @Deprecated
    public void setContextServerCookieName(String contextServerCookieName) {
        this.contextServerCookieName = contextServerCookieName;
    }

    public ContextServerStatus getContextServerStatus() {
        return contextServerStatus;
    }

    public String getIpForwardingHeaderName() {
        return ipForwardingHeaderName;
    }

    @Deprecated
    public void setIpForwardingHeaderName(String ipForwardingHeaderName) {
        this.ipForwardingHeaderName = ipForwardingHeaderName;
    }

    public int getPoolMaxTotal() {
        return poolMaxTotal;
    }

    @Deprecated
    public void setPoolMaxTotal(int poolMaxTotal) {
        this.poolMaxTotal = poolMaxTotal;
    }

    public Map<String, String> getAppcuesMapping() {
        return appcuesMapping;
    }

    public void setAppcuesMapping(Map<String, String> appcuesMapping) {
        this.appcuesMapping = appcuesMapping;
    }

    public List<String> getSSRLookupRecursionStoppingNodeTypes() {
        return SSRLookupRecursionStoppingNodeTypes;
    }

    @Deprecated
    public void setSSRLookupRecursionStoppingNodeTypes(List<String> SSRLookupRecursionStoppingNodeTypes) {
        this.SSRLookupRecursionStoppingNodeTypes = SSRLookupRecursionStoppingNodeTypes;
    }

    public int getSSRLookupTimeoutInMilliseconds() {
        return SSRLookupTimeoutInMilliseconds;
    }

    @Deprecated
    public void setSSRLookupTimeoutInMilliseconds(int SSRLookupTimeoutInMilliseconds) {
        this.SSRLookupTimeoutInMilliseconds = SSRLookupTimeoutInMilliseconds;
    }

    public List<String> getExcludedDevicesClasses() {
        return excludedDevicesClasses;
    }

    public String getFelixFileName() {
        return felixFileName;
    }

    public boolean isConfigurationEmpty() {
        return configurationEmpty;
    }

    public String getPid() {
        return pid;
    }

    /**
     * The 30-second connect, read and request timeouts are fixed here and do not follow
     * timeoutInMilliseconds.
     */
    private AsyncHttpClientWrapper initAsyncHttpClient() {
        AsyncHttpClientConfig.Builder asyncHttpClientConfigBuilder = new AsyncHttpClientConfig.Builder();

        int timeout = 30000;
        asyncHttpClientConfigBuilder.setConnectTimeout(timeout)
                .setReadTimeout(timeout)
                .setRequestTimeout(timeout);

        // With trust-all enabled, the client accepts any certificate, any host name and the JVM
        // proxy properties; without it, the library defaults apply.
        if (contextServerTrustAllCertificates) {
            asyncHttpClientConfigBuilder.setUseProxyProperties(true)
                    .setAcceptAnyCertificate(true)
                    .setHostnameVerifier((s, sslSession) -> true);
        }

        return new AsyncHttpClientWrapper(asyncHttpClientConfigBuilder.build());
    }

    /**
     * Names and descriptions starting with "%" are looked up in the localization bundle named by
     * localization.
     */
    @ObjectClassDefinition(name = "%jexperienceSettings", description = "%jexperienceSettingsDescription", localization = "OSGI-INF/l10n/contextserversettings")
    public @interface Config {

        /**
         * jexperience_siteKey and jexperience_googleAPIKey declare no default, so they return null
         * when the property is not set.
         */
        @AttributeDefinition(name = "%siteKey", description = "%siteKeyDescription")
        String jexperience_siteKey();

        @AttributeDefinition(name = "%jCustomerURL", description = "%jCustomerURLDescription")
        String jexperience_jCustomerURL() default "https://localhost:9443/";

        @AttributeDefinition(name = "%jCustomerPublicURL", description = "%jCustomerPublicURLDescription")
        String jexperience_jCustomerPublicURL() default "$WEBAPP_CONTEXT/modules/jexperience/proxy/$CURRENT_SITE";

        @AttributeDefinition(name = "%jCustomerPassword", description = "%jCustomerPasswordDescription")
        String jexperience_jCustomerPassword() default "karaf";

        @AttributeDefinition(name = "%jCustomerUsername", description = "%jCustomerUsernameDescription")
        String jexperience_jCustomerUsername() default "karaf";

        @AttributeDefinition(name = "%jCustomerTrustAllCertificates", description = "%jCustomerTrustAllCertificatesDescription", defaultValue = "true")
        boolean jexperience_jCustomerTrustAllCertificates() default true;

        @AttributeDefinition(name = "%jCustomerUsePublicAddressesForAdmin", description = "%jCustomerUsePublicAddressesForAdminDescription")
        boolean jexperience_jCustomerUsePublicAddressesForAdmin() default false;

        @AttributeDefinition(name = "%jCustomerKey", description = "%jCustomerKeyDescription")
        String jexperience_jCustomerKey() default "670c26d1cc413346c3b2fd9ce65dab41";

        @AttributeDefinition(name = "%googleAPIKey", description = "%googleAPIKeyDescription")
        String jexperience_googleAPIKey();

        @AttributeDefinition(name = "%timeoutInMilliseconds", description = "%timeoutInMillisecondsDescription")
        long jexperience_timeoutInMilliseconds() default 1500;

        @AttributeDefinition(name = "%jCustomerCookieName", description = "%jCustomerCookieNameDescription")
        String jexperience_jCustomerCookieName() default "context-profile-id";

        @AttributeDefinition(name = "%ipForwardingHeaderName", description = "%ipForwardingHeaderNameDescription")
        String jexperience_ipForwardingHeaderName() default "X-Forwarded-For";

        @AttributeDefinition(name = "%httpConnectionPoolMax", description = "%httpConnectionPoolMaxDescription")
        int jexperience_httpConnectionPoolMax() default 200;

        /**
         * Parsed by getStringsProperty into a list of node type names.
         */
        @AttributeDefinition(name = "%SSRLookupRecursionStoppingNodeTypes", description = "%SSRLookupRecursionStoppingNodeTypesDescription")
        String jexperience_SSRLookupRecursionStoppingNodeTypes() default "jnt:page,wemnt:pageVariant,jnt:acl";

        @AttributeDefinition(name = "%SSRLookupTimeoutInMilliseconds", description = "%SSRLookupTimeoutInMillisecondsDescription")
        int jexperience_SSRLookupTimeoutInMilliseconds() default 2000;

        /**
         * Also split on commas, so an entry such as "Robot Mobile" keeps its inner space and only
         * its outer whitespace is trimmed.
         */
        @AttributeDefinition(name = "%excludedDevicesClasses", description = "%excludedDevicesClassesDescription")
        String jexperience_excludedDevicesClasses() default "Robot,Robot Mobile,Robot Imitator,Hacker,Unknown";

    }

    /**
     * Closes the real client through internalClose and clears the field, so the next refresh
     * builds a new async client with the current settings.
     */
    public void resetAsyncClient() {
        if (asyncHttpClient != null) {
            asyncHttpClient.internalClose();
            asyncHttpClient = null;
        }
    }

    /**
     * Splits on commas and trims each part, so "a, b ,c" gives ["a", "b", "c"] and "a,,b" keeps an
     * empty middle entry. A null or blank value returns defaultValue itself.
     */
    private List<String> getStringsProperty(String propertyValue, List<String> defaultValue) {
        return StringUtils.isNotBlank(propertyValue) ? Arrays.stream(propertyValue.split(",")).map(String::trim).collect(Collectors.toList()) : defaultValue;
    }

    /**
     * Relies on the pid field set in activate rather than on the map; a property map that holds
     * only framework keys such as service.pid counts as empty.
     */
    private boolean isConfigurationEmpty(Map<String, ?> properties) {
        if (pid == null) {
            return true;
        }
        for (String key : properties.keySet()) {
            if (key.startsWith(PREFIX)) {
                return false;
            }
        }
        return true;
    }

    /**
     * close and closeAsynchronously do nothing, so code that gets the client from
     * getAsyncHttpClient cannot shut down the instance shared by all callers of this
     * configuration.
     */
    private static class AsyncHttpClientWrapper extends AsyncHttpClient {
        AsyncHttpClientWrapper(AsyncHttpClientConfig config) {
            super(config);
        }

        @Override
        public void close() {
            // Shared client: kept open, only closed through internalClose
        }

        @Override
        public void closeAsynchronously() {
            // Shared client: kept open, only closed through internalClose
        }

        /**
         * The only path to the real close; it is used by resetAsyncClient.
         */
        public void internalClose() {
            super.close();
        }
    }
}
