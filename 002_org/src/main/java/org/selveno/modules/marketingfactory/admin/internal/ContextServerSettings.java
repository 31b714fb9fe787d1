/*
 * Holds one configuration's Apache Unomi connection settings together with what was learned from
 * the server. refresh lazily builds two pooled HTTP clients, reads the node list from
 * /cxs/cluster, probes each chosen node, stores sorted public and internal URL lists and then runs
 * isUnomiCompatible, recording each outcome in the shared ContextServerStatus. getContextServerURL
 * and the URL getters pick a random node from those lists on each call, which spreads requests
 * across nodes. Before the first successful refresh they fall back to the configured URL. Most
 * failures are thrown only while the status is not already in error; once it is in error, repeated
 * failures are mostly swallowed.
 */
package org.selveno.modules.marketingfactory.admin.internal;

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

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.unomi.api.ServerInfo;
import org.selveno.modules.marketingfactory.admin.ContextServerStatus;
import org.selveno.modules.marketingfactory.admin.MarketingFactoryConfigFactory;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextServerSettings{
    public static final String SETTINGS_NODE_NAME = "context-server-settings";
    private final static Logger logger = LoggerFactory.getLogger(ContextServerSettings.class);

    // Site key
    private String configKey;
    /**
     * Also returned by getContextServerScope.
     */
    private String siteKey;

    // Options
    private String contextServerURL;

    //load balancing support
    private List<String> contextServerPublicUrls = new ArrayList<>();
    /**
     * Both lists are replaced only by a refresh that ends online. They are sorted independently,
     * so entry i of one need not belong to the same node as entry i of the other. Internal entries
     * may hold the placeholder "-".
     */
    private List<String> contextServerInternalUrls = new ArrayList<>();

    private Boolean contextServerTrustAllCertificates = false;
    private Boolean contextServerUsePublicAddressesForAdmin = false;

    private String contextServerUsername = null;
    private String contextServerPassword = null;
    /**
     * Shared source for the random node picks in getContextServerPublicUrl and
     * getContextServerInternalUrl.
     */
    private Random random = new Random();

    /**
     * refresh uses this client when withTimeOut is true. The admin client serves every other
     * request.
     */
    private CloseableHttpClient httpClient;
    /**
     * Both clients are created once, inside refresh, and are not rebuilt by the code shown.
     */
    private CloseableHttpClient adminHttpClient;


    private String unomiKey;
    private String googleAPIKey;

    private String contextServerCookieName;
    private String contextServerCookieDomain;
    /**
     * 31536000 seconds is 365 days.
     */
    private long contextServerCookieMaxAgeInSeconds = 31536000L;

    private ContextServerStatus contextServerStatus;

    // Timeout in milliseconds
    private long timeoutInMilliseconds = 1500L;

    /**
     * Raw /cxs/cluster entry for each node, keyed by its public URL. It stays null until a refresh
     * receives cluster data, and later refreshes add or replace entries without removing any.
     */
    private Map<String,Map<String, Object>> clusterNodeInfo;

    private String ipForwardingHeaderName;

    /**
     *  Maximum quantity of pooled connections to the ContextServer.
     *  Defaults to 200 connections as a maximum.
     */
    private int poolMaxTotal = 200;
    /**
     * The status object is created once and kept for the object's lifetime, so its error state
     * carries across refreshes.
     */
    public ContextServerSettings(String configKey) {
        this.configKey = configKey;
        this.contextServerStatus = new ContextServerStatus();
    }

    /**
     * withTimeOut chooses httpClient over adminHttpClient for the cluster reads and node probes;
     * isUnomiCompatible always uses the admin client.
     */
    public void refresh(boolean withTimeOut) throws RepositoryException, IOException {
        logger.info("Refreshing configuration: "+configKey);

        // Read before the node lists change, so the first refresh calls the configured
        // contextServerURL and later refreshes call a randomly picked known node.
        String baseUrl = getContextServerURL();
        if(StringUtils.isNotBlank(baseUrl)) {

            // poolMaxTotal takes effect only here; changing it after the clients exist does not
            // change them.
            if (httpClient == null) {
                httpClient = HttpUtils.initHttpClient(this, true, poolMaxTotal);
            }

            if (adminHttpClient == null) {
                adminHttpClient = HttpUtils.initHttpClient(this, false, poolMaxTotal);
            }

            Set<Map<String,Object>> clusterInfo = null;
            // If this fails while the status is already in error, the exception is swallowed and
            // clusterInfo stays null. The unknown-info branch below then does not throw either,
            // and the method still reaches isUnomiCompatible.
            try {
                HttpEntity entity = HttpUtils.executeGetRequest(withTimeOut ?getHttpClient():getAdminHttpClient(), baseUrl + "/cxs/cluster", null, null);

                try {
                    clusterInfo = new ObjectMapper().readValue(entity.getContent(), Set.class);
                } finally {
                    EntityUtils.consume(entity);
                }
                // The status is marked online as soon as the cluster info parses, before any node
                // is probed; isUnomiCompatible may later change it.
                contextServerStatus.setOnlineStatus();
            } catch (IOException e) {
                if(!contextServerStatus.isAlreadyInError()) {
                    logger.error("Unable to execute GET request on base URL: [" + baseUrl + "] for config: " + configKey, e);
                    contextServerStatus.updateErrorStatus(e);
                    throw e;
                }
            }


            List<String> publicUrls = new ArrayList<>();
            List<String> internalUrls = new ArrayList<>();
            if(clusterInfo!=null){
                // If any node reports data=false, only those nodes are used. For nodes A
                // (data=true), B (data=false) and C (no data key), only B is kept. If no node
                // reports false, every node is used.
                boolean hasNoDataNodes = false;
                for (Map<String,Object> info:clusterInfo) {
                    if(info.get("data")!=null && !(Boolean)info.get("data")){
                        hasNoDataNodes = true;
                    }
                }
                for (Map<String,Object> info:clusterInfo) {
                    // A malformed publicHostAddress throws MalformedURLException, an IOException,
                    // whatever the current status.
                    URL publicUrl = new URL((String) info.get("publicHostAddress"));

                    // skip nodes with data if we have some without
                    if(!hasNoDataNodes || (info.get("data")!=null && !(Boolean)info.get("data"))) {
                        publicUrls.add(publicUrl.toString());
                        String urlString = null;
                        // In public-for-admin mode the node's public URL is probed and "-" fills
                        // the internal slot. Otherwise the internal address is probed, or "-" is
                        // recorded when that address is blank.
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

                        // A blank urlString arises only from a blank internal address when
                        // public-for-admin mode is off.
                        if (StringUtils.isNotBlank(urlString)) {
                            try {
                                HttpEntity entity1 = HttpUtils.executeGetRequest(withTimeOut ? getHttpClient() : getAdminHttpClient(),
                                        (urlString.endsWith("/") ? StringUtils.substringBeforeLast(urlString, "/") : urlString) + "/cxs/cluster", null, null);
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

                    // Every node is recorded here, including nodes the data filter skipped.
                    if(clusterNodeInfo==null){
                        clusterNodeInfo = new HashMap<>();
                    }
                    clusterNodeInfo.put(publicUrl.toString(),info);
                }
            } else {
                if(!contextServerStatus.isAlreadyInError()) {
                    contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.UNKNOWN);
                    throw new IOException("Could not retrieve cluster info for config: " + configKey);
                }
            }

            // Lists are replaced only when the status is online, the new list is non-empty and it
            // differs from the stored one. Sorting first makes the comparison ignore the order in
            // which the server returned the nodes.
            if(contextServerStatus.isContextServerOnline()){
                Collections.sort(publicUrls);
                Collections.sort(internalUrls);
                if(!publicUrls.isEmpty() && !publicUrls.equals(contextServerPublicUrls)){
                    contextServerPublicUrls = publicUrls;
                }
                if(!internalUrls.isEmpty() && !internalUrls.equals(contextServerInternalUrls)){
                    contextServerInternalUrls = internalUrls;
                }
            }

            // The boolean result is ignored here; what matters is the status the call sets.
            isUnomiCompatible();
        } else if (!contextServerStatus.isAlreadyInError()) {
            contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.UNKNOWN);
            throw new RepositoryException("Apache Unomi root URL is not defined for config: " + configKey);
        }
    }

    /**
     * Queries /cxs/privacy/info on a node picked by getContextServerURL and keeps the part of the
     * version before the first "-": "1.5.4-SNAPSHOT" is checked as 1.5.4 against
     * UNOMI_VERSION_RANGE.
     */
    public boolean isUnomiCompatible(){
        boolean isCompatible = false;
        try {
            HttpEntity entity = HttpUtils.executeGetRequest(getAdminHttpClient(), getContextServerURL() + "/cxs/privacy/info", null, null);
            ServerInfo serverInfo = new ObjectMapper().readValue(entity.getContent(), ServerInfo.class);
            EntityUtils.consume(entity);

            if (serverInfo != null && StringUtils.isNotBlank(serverInfo.getServerVersion())) {
                String unomiVersion = serverInfo.getServerVersion();
                isCompatible = MarketingFactoryConfigFactory.UNOMI_VERSION_RANGE.includes(new Version(StringUtils.substringBefore(unomiVersion, "-")));
                if (isCompatible) {
                    contextServerStatus.setOnlineStatus();
                } else {
                    contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.INCOMPATIBLE_VERSION);
                    contextServerStatus.setErrorMessage("Your version of Apache Unomi is not compatible with this version of Marketing Factory, please refer to the documentation on our website or contact Selveno support team. Current Apache Unomi version = " + unomiVersion + " - Marketing Factory required version range = " + MarketingFactoryConfigFactory.UNOMI_VERSION_RANGE);
                }
            } else {
                // A server that reports no version is treated as outdated and therefore
                // incompatible.
                contextServerStatus.setCurrentStatus(ContextServerStatus.ServerStatus.INCOMPATIBLE_VERSION);
                contextServerStatus.setErrorMessage("Could not check Apache Unomi version, which mean that your current version of Apache Unomi is outdated and so not compatible with this version of Marketing Factory. Please update your Apache Unomi then restart this module.");
            }
        } catch (IOException e) {
            // An IOException leaves the result false and updates the error status only when the
            // status is not already in error.
            if (!contextServerStatus.isAlreadyInError()) {
                contextServerStatus.updateErrorStatus(e);
            }
        }
        return isCompatible;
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

    public String getContextServerPublicUrl(){
        if(!contextServerPublicUrls.isEmpty()){
            String url = contextServerPublicUrls.get(random.nextInt(contextServerPublicUrls.size()));
            return url.endsWith("/")?StringUtils.substringBeforeLast(url,"/"):url;
        }
        return null;
    }

    public String getContextServerInternalUrl(){
        if(!contextServerInternalUrls.isEmpty()){
            String url = contextServerInternalUrls.get(random.nextInt(contextServerInternalUrls.size()));
            return url.endsWith("/")?StringUtils.substringBeforeLast(url,"/"):url;
        }
        return null;
    }

    public Map<String, Map<String, Object>> getClusterNodeInfo() {
        return clusterNodeInfo;
    }

    public String getSiteKey() {
        return siteKey;
    }

    /**
     * The events of a site are sent in the scope of its site key.
     */
    public String getContextServerScope() {
        return siteKey;
    }

    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    public Boolean getContextServerTrustAllCertificates() {
        return contextServerTrustAllCertificates;
    }

    public void setContextServerTrustAllCertificates(Boolean contextServerTrustAllCertificates) {
        this.contextServerTrustAllCertificates = contextServerTrustAllCertificates;
    }

    public Boolean getContextServerUsePublicAddressesForAdmin() {
        return contextServerUsePublicAddressesForAdmin;
    }

    public void setContextServerUsePublicAddressesForAdmin(Boolean contextServerUsePublicAddressesForAdmin) {
        this.contextServerUsePublicAddressesForAdmin = contextServerUsePublicAddressesForAdmin;
    }

    public String getContextServerUsername() {
        return contextServerUsername;
    }

    public void setContextServerUsername(String contextServerUsername) {
        this.contextServerUsername = contextServerUsername;
    }

    public String getContextServerPassword() {
        return contextServerPassword;
    }

    public void setContextServerPassword(String contextServerPassword) {
        this.contextServerPassword = contextServerPassword;
    }

    public List<String> getContextServerPublicUrls() {
        return contextServerPublicUrls;
    }

    public List<String> getContextServerInternalUrls() {
        return contextServerInternalUrls;
    }

    /**
     * Precedence: a random internal URL unless public-for-admin mode is on or no internal URL is
     * known, then a random public URL, then the configured contextServerURL.
     * getContextServerPublicUrl is called twice and may pick two different nodes, but the second
     * pick is also non-null.
     */
    public String getContextServerURL() {
        if(!(contextServerUsePublicAddressesForAdmin) && !contextServerInternalUrls.isEmpty()){
            return getContextServerInternalUrl();
        }
        return getContextServerPublicUrl()!=null?getContextServerPublicUrl():contextServerURL;
    }

    public void setContextServerURL(String contextServerURL) {
        this.contextServerURL = contextServerURL;
    }

    public String getUnomiKey() {
        // An unset or empty key is returned as "", never null.
        return StringUtils.isEmpty(unomiKey) ? "" : unomiKey;
    }

    public void setUnomiKey(String unomiKey) {
        this.unomiKey = unomiKey;
    }

    public String getGoogleAPIKey() {
        return googleAPIKey;
    }

    public void setGoogleAPIKey(String googleAPIKey) {
        this.googleAPIKey = googleAPIKey;
    }

    /**
     * A value of -1 tells initAsyncHttpClient to keep the library's default timeouts.
     */
    public long getTimeoutInMilliseconds() {
        return timeoutInMilliseconds;
    }

    public void setTimeoutInMilliseconds(long timeoutInMilliseconds) {
        this.timeoutInMilliseconds = timeoutInMilliseconds;
    }

    public String getContextServerCookieName() {
        return contextServerCookieName;
    }

    public void setContextServerCookieName(String contextServerCookieName) {
        this.contextServerCookieName = contextServerCookieName;
    }

    public String getContextServerCookieDomain() {
        return contextServerCookieDomain;
    }

    public void setContextServerCookieDomain(String contextServerCookieDomain) {
        this.contextServerCookieDomain = contextServerCookieDomain;
    }

    public long getContextServerCookieMaxAgeInSeconds() {
        return contextServerCookieMaxAgeInSeconds;
    }

    public void setContextServerCookieMaxAgeInSeconds(long contextServerCookieMaxAgeInSeconds) {
        this.contextServerCookieMaxAgeInSeconds = contextServerCookieMaxAgeInSeconds;
    }

    public ContextServerStatus getContextServerStatus() {
        return contextServerStatus;
    }

    public String getIpForwardingHeaderName() {
        return ipForwardingHeaderName;
    }

    public void setIpForwardingHeaderName(String ipForwardingHeaderName) {
        this.ipForwardingHeaderName = ipForwardingHeaderName;
    }

    public int getPoolMaxTotal() {
        return poolMaxTotal;
    }

    public void setPoolMaxTotal(int poolMaxTotal) {
        this.poolMaxTotal = poolMaxTotal;
    }
}
