/*
 * Keeps one site's integration settings in memory and syncs them with two JCR workspaces. The
 * default workspace holds the settings node (file sync flag and folder id, REST client id and
 * secret, placeholders) plus a mail templates folder. The live workspace holds the public node
 * (munchkin fields, RTP fields, form mappings, app URL). load copies stored properties into the
 * fields, and store, reached through refresh or the first getClient call, writes the fields back
 * and saves only when something changed. Call load before refresh, since store writes whatever the
 * fields hold at that moment. refreshToken uses the loaded credentials to fetch a token over a
 * lazily built pooled HTTP client.
 */
package org.selveno.modules.marketo.admin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is tied to one site key. The package-private fields hold the values that load
 * reads and store writes.
 */
public class MarketoSettings {

    private static Logger logger = LoggerFactory.getLogger(MarketoSettings.class);

    public static final String SETTINGS_NODE_NAME = "marketo-settings";
    public static final String SETTINGS_PUBLIC_NODE_NAME = "marketo-public-settings";
    public static final String SETTINGS_NODE_TYPE = "marnt:settings";
    public static final String SETTINGS_PUBLIC_NODE_TYPE = "marnt:publicSettings";
    public static final String EMAIL_TEMPLATES_NODE_TYPE = "marnt:emailTemplateFolder";
    /**
     * load, store and remove all build the node path from this constant as spelled here. Changing
     * it means existing nodes are no longer found, and store creates fresh ones.
     */
    public static final String EMAIL_TEMPLATES_NAME = "maketo-mail-templates";

    /**
     * The munchkin, RTP, form mapping and app URL properties live on the public node in the live
     * workspace. The others live on the default-workspace settings node.
     */
    public static final String SETTINGS_MUNCHKIN_ID_PROP = "mar:munchkinId";
    public static final String SETTINGS_MUNCHKIN_ENABLED_PROP = "mar:munchkinEnabled";
    public static final String SETTINGS_MUNCHKIN_PRIVATE_CODE = "mar:munchkinPrivateCode";
    public static final String SETTINGS_MUNCHKIN_REST_SERCICE_CLIENT_ID = "mar:restServiceClientId";
    public static final String SETTINGS_MUNCHKIN_REST_SERCICE_CLIENT_SECRET = "mar:restServiceClientSecret";
    public static final String SETTINGS_FORM_MAPPINGS = "mar:formMappings";
    public static final String SETTINGS_PLACEHOLDERS = "mar:marketoTokens";
    public static final String SETTINGS_FILE_SYNC_FOLDER_ID = "mar:fileSyncFolderId";
    public static final String SETTINGS_FILE_SYNC_ENABLED = "mar:fileSyncEnabled";
    public static final String SETTINGS_RTP_ENABLED = "mar:rtpEnabled";
    public static final String SETTINGS_RTP_ACCOUNT = "mar:rtpAccount";
    public static final String SETTINGS_MARKETO_APP_URL ="mar:marketoAppUrl";
    /**
     * Key looked up in the platform SettingsBean by getMarketoBaseURL to override the
     * account-derived REST host.
     */
    public static final String REST_URL_SETTING = "marketo.rest.url";

    /**
     * These initial values stay in place for any property that load does not find.
     */
    String munchkinId;
    boolean munchkinEnabled = false;
    String rtpAccount;
    boolean rtpEnabled = false;
    boolean fileSyncEnabled = false;
    /**
     * Boxed value: the Integer overload of setProperty unboxes it, so a null here makes store
     * throw NullPointerException.
     */
    Integer fileSyncFolderId = 0;
    String munchkinPrivateCode;
    String restServiceClientId;
    String restServiceClientSecret;
    String formMappings;
    String marketoPlaceholders;
    /**
     * Only refreshToken sets this, and it is never persisted. It starts null, so isTokenNotExpired
     * is false until the first refresh.
     */
    MarketoToken marketoToken;
    String marketoAppUrl;

    private String siteKey;
    private Random random = new Random();

    /**
     * Null until initHttpClient runs. refresh and getClient create it on demand.
     */
    private HttpClient httpClient;
    /**
     * The three identifiers are captured whenever load or store reaches the matching node.
     */
    private String settingsNodeUuid;
    private String settingsLiveNodeUuid;
    private String mailTemplatesNodeUuid;

    /**
     * Only records the key and touches neither repository nor network, so all fields keep their
     * defaults until load runs.
     */
    public MarketoSettings(String siteKey) throws IOException {
        this.siteKey = siteKey;
    }


    /**
     * Initializes the HTTP client if needed and stores the settings
     * into the default and live workspaces.
     *
     * @throws IOException
     */
    public void refresh() throws IOException {
        // The client is built once, but store runs on every call.
        if (httpClient == null) {
            initHttpClient();
        }
        // Writes the current field values. If load has not run, null strings remove stored
        // properties and the booleans are written as false.
        store();
    }

    /**
     * Deletes the settings node and closes the HTTP client.
     */
    public void remove() {
        try {
            // Deletes only the settings node of the workspace this system session opens. The
            // public node written to live is not touched here.
            JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Boolean>() {
                public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {

                    // A missing node raises PathNotFoundException, a RepositoryException, so it is
                    // logged below rather than thrown.
                    JCRNodeWrapper settingsNode = session.getNode("/sites/" + siteKey + "/" + SETTINGS_NODE_NAME);
                    settingsNode.remove();
                    session.save();

                    return Boolean.TRUE;
                }

            });
        } catch (RepositoryException e) {
            logger.error("Error deleting context server settings into the repository.", e);
        }

        // Runs whether or not the deletion succeeded.
        closeHttpClient(httpClient);
    }

    /**
     * Returns true when either workspace had its node, so a partial load still reports success.
     * Any repository error makes it return false.
     */
    public boolean load() {
        try {
            // The default-workspace pass sets settingsNodeUuid, mailTemplatesNodeUuid and the
            // default-side fields.
            Boolean defaultSettingLoaded = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<Boolean>() {
                @Override
                public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    // Checking the site first keeps a missing site from throwing. The callback
                    // just reports false.
                    if (session.nodeExists("/sites/" + siteKey) && session.nodeExists("/sites/" + siteKey + "/" + SETTINGS_NODE_NAME)) {
                        JCRNodeWrapper marketoSettingsNode = session.getNode("/sites/" + siteKey + "/" + SETTINGS_NODE_NAME);
                        settingsNodeUuid = marketoSettingsNode.getIdentifier();
                        // There is no existence check here. If the templates node is missing,
                        // PathNotFoundException ends load with false, settingsNodeUuid is already
                        // set, and the live pass never runs.
                        mailTemplatesNodeUuid = session.getNode("/sites/" + siteKey + "/" + EMAIL_TEMPLATES_NAME).getIdentifier();
                        // Each property is read only when present. An absent one leaves the field
                        // unchanged rather than resetting it.
                        if (marketoSettingsNode.hasProperty(SETTINGS_FILE_SYNC_ENABLED)) {
                            fileSyncEnabled = marketoSettingsNode.getProperty(SETTINGS_FILE_SYNC_ENABLED).getBoolean();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_FILE_SYNC_FOLDER_ID)) {
                            // The stored long is narrowed to int. For example, 4294967297 becomes
                            // 1, because only the low 32 bits survive.
                            fileSyncFolderId = new Long(marketoSettingsNode.getProperty(SETTINGS_FILE_SYNC_FOLDER_ID).getLong()).intValue();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_MUNCHKIN_REST_SERCICE_CLIENT_ID)) {
                            restServiceClientId = marketoSettingsNode.getProperty(SETTINGS_MUNCHKIN_REST_SERCICE_CLIENT_ID).getString();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_MUNCHKIN_REST_SERCICE_CLIENT_SECRET)) {
                            restServiceClientSecret = marketoSettingsNode.getProperty(SETTINGS_MUNCHKIN_REST_SERCICE_CLIENT_SECRET).getString();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_PLACEHOLDERS)) {
                            marketoPlaceholders = marketoSettingsNode.getProperty(SETTINGS_PLACEHOLDERS).getString();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Runs in its own live-workspace session after the default pass. It fills the fields
            // served to public pages.
            Boolean liveSettingLoaded = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, new JCRCallback<Boolean>() {
                @Override
                public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    if (session.nodeExists("/sites/" + siteKey) && session.nodeExists("/sites/" + siteKey + "/" + SETTINGS_PUBLIC_NODE_NAME)) {
                        JCRNodeWrapper marketoSettingsNode = session.getNode("/sites/" + siteKey + "/" + SETTINGS_PUBLIC_NODE_NAME);
                        settingsLiveNodeUuid = marketoSettingsNode.getIdentifier();
                        if (marketoSettingsNode.hasProperty(SETTINGS_MUNCHKIN_PRIVATE_CODE)) {
                            munchkinPrivateCode = marketoSettingsNode.getProperty(SETTINGS_MUNCHKIN_PRIVATE_CODE).getString();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_MUNCHKIN_ID_PROP)) {
                            munchkinId = marketoSettingsNode.getProperty(SETTINGS_MUNCHKIN_ID_PROP).getString();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_MUNCHKIN_ENABLED_PROP)) {
                            munchkinEnabled = marketoSettingsNode.getProperty(SETTINGS_MUNCHKIN_ENABLED_PROP).getBoolean();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_RTP_ACCOUNT)) {
                            rtpAccount = marketoSettingsNode.getProperty(SETTINGS_RTP_ACCOUNT).getString();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_RTP_ENABLED)) {
                            rtpEnabled = marketoSettingsNode.getProperty(SETTINGS_RTP_ENABLED).getBoolean();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_FORM_MAPPINGS)) {
                            formMappings = marketoSettingsNode.getProperty(SETTINGS_FORM_MAPPINGS).getString();
                        }
                        if (marketoSettingsNode.hasProperty(SETTINGS_MARKETO_APP_URL)) {
                            marketoAppUrl = marketoSettingsNode.getProperty(SETTINGS_MARKETO_APP_URL).getString();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Both passes have already run by now. For example, default found and live missing
            // gives true, with the munchkin and RTP fields still at their prior values.
            return defaultSettingLoaded || liveSettingLoaded;
        } catch (RepositoryException e) {
            logger.error("Error reading marketo settings from the repository.", e);
            return false;
        }
    }

    public MarketoToken getMarketoToken() {
        return marketoToken;
    }

    /**
     * A null token, meaning refreshToken never ran, counts as expired.
     */
    public boolean isTokenNotExpired() {
        return marketoToken != null && marketoToken.isNotExpired();
    }

    /**
     * Fetches a token with the client-credentials grant and caches it in marketoToken. The request
     * goes through getClient, so the first call may also run store.
     */
    public MarketoToken refreshToken() throws IOException {
        if (restMinimalSettingsAvailable()) {
            // The JSON body is mapped onto MarketoToken. A status of 400 or more arrives as
            // HttpException and leaves the cached token unchanged.
            MarketoToken marketoToken = (MarketoToken) executeGetRequest("/identity/oauth/token?grant_type=client_credentials&client_id=" + restServiceClientId + "&client_secret=" + getRestServiceClientSecret(), MarketoToken.class);
            this.marketoToken = marketoToken;
            return marketoToken;
        } else {
            // Unchecked, so callers that only catch IOException will not handle it. Check
            // restMinimalSettingsAvailable first.
            throw new IllegalArgumentException("Cannot refresh token for marketo end points, minimal settings not available to call rest API");
        }
    }

    /**
     * munchkinId is required because getMarketoBaseURL builds the default host from it. isNotEmpty
     * rejects null and "" but accepts whitespace.
     */
    public boolean restMinimalSettingsAvailable() {
        return StringUtils.isNotEmpty(munchkinId) && StringUtils.isNotEmpty(restServiceClientId) && StringUtils.isNotEmpty(restServiceClientSecret);
    }

    private void store() throws IOException {
        try {
            // Settings go to the default workspace and the public settings to live, each in its
            // own session. The live write runs once the default write succeeded, and an exception
            // in either is thrown as an IOException.
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<Boolean>() {
                @Override
                public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRNodeWrapper settingsNode;
                    JCRNodeWrapper mailTemplateNode;
                    try {
                        // Get-or-create. Creating the node requires /sites/<siteKey> to exist,
                        // otherwise the failure surfaces as IOException.
                        settingsNode = session.getNode("/sites/" + siteKey + "/" + SETTINGS_NODE_NAME);
                    } catch (PathNotFoundException e) {
                        settingsNode = session.getNode("/sites/" + siteKey).addNode(SETTINGS_NODE_NAME, SETTINGS_NODE_TYPE);
                    }
                    try {
                        mailTemplateNode = session.getNode("/sites/" + siteKey + "/" + EMAIL_TEMPLATES_NAME);
                    } catch (PathNotFoundException e) {
                        mailTemplateNode = session.getNode("/sites/" + siteKey).addNode(EMAIL_TEMPLATES_NAME, EMAIL_TEMPLATES_NODE_TYPE);
                    }
                    // Identifiers are refreshed here so they are valid even when the nodes were
                    // just created.
                    settingsNodeUuid = settingsNode.getIdentifier();
                    mailTemplatesNodeUuid = mailTemplateNode.getIdentifier();


                    // The |= keeps every setProperty call running. With || the first true result
                    // would skip writing the remaining properties.
                    boolean doSave = setProperty(settingsNode, SETTINGS_FILE_SYNC_ENABLED, isFileSyncEnabled());
                    doSave |= setProperty(settingsNode, SETTINGS_FILE_SYNC_FOLDER_ID, getFileSyncFolderId());
                    doSave |= setProperty(settingsNode, SETTINGS_MUNCHKIN_REST_SERCICE_CLIENT_ID, getRestServiceClientId());
                    doSave |= setProperty(settingsNode, SETTINGS_MUNCHKIN_REST_SERCICE_CLIENT_SECRET, getRestServiceClientSecret());
                    doSave |= setProperty(settingsNode,SETTINGS_PLACEHOLDERS, getMarketoPlaceholders());

                    // The files/marketo folder is created on the first store. This needs the
                    // site's files node to exist already.
                    final boolean settingsFolderAlreadyExists = (session.nodeExists("/sites/" + siteKey + "/files/marketo"));
                    JCRNodeWrapper marketoFolder;
                    if (!settingsFolderAlreadyExists) {
                        marketoFolder = session.getNode("/sites/" + siteKey + "/files").addNode("marketo", "jnt:folder");
                        // A new folder must be saved even when no property changed.
                        doSave = true;
                    } else {
                        marketoFolder = session.getNode("/sites/" + siteKey + "/files/marketo");
                    }

                    // the synchronized files folder is only visible while file sync is enabled
                    if (!isFileSyncEnabled() && !marketoFolder.isNodeType("jmix:hiddenNode")) {
                        marketoFolder.addMixin("jmix:hiddenNode");
                    } else if (isFileSyncEnabled() && marketoFolder.isNodeType("jmix:hiddenNode")) {
                        marketoFolder.removeMixin("jmix:hiddenNode");
                    }

                    // When nothing changed, no save is issued, so repeated refresh calls with the
                    // same values do not write.
                    if (doSave) {
                        session.save();
                    }

                    return Boolean.TRUE;
                }

            });

            // Runs only if the default pass did not throw, in a separate session, so a failure
            // here leaves the default-workspace changes already saved.
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, new JCRCallback<Boolean>() {
                @Override
                public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRNodeWrapper settingsNode;
                    try {
                        settingsNode = session.getNode("/sites/" + siteKey + "/" + SETTINGS_PUBLIC_NODE_NAME);
                    } catch (PathNotFoundException e) {
                        settingsNode = session.getNode("/sites/" + siteKey).addNode(SETTINGS_PUBLIC_NODE_NAME, SETTINGS_PUBLIC_NODE_TYPE);
                    }
                    // Set before any property write, so the identifier is kept even if a later
                    // write throws.
                    settingsLiveNodeUuid = settingsNode.getIdentifier();

                    boolean doSave = setProperty(settingsNode, SETTINGS_MUNCHKIN_ID_PROP, getMunchkinId());
                    doSave |= setProperty(settingsNode, SETTINGS_MUNCHKIN_PRIVATE_CODE, getMunchkinPrivateCode());
                    doSave |= setProperty(settingsNode, SETTINGS_MUNCHKIN_ENABLED_PROP, isMunchkinEnabled());
                    doSave |= setProperty(settingsNode, SETTINGS_RTP_ACCOUNT, getRtpAccount());
                    doSave |= setProperty(settingsNode, SETTINGS_RTP_ENABLED, isRtpEnabled());
                    doSave |= setProperty(settingsNode, SETTINGS_FORM_MAPPINGS, getFormMappings());
                    doSave |= setProperty(settingsNode, SETTINGS_MARKETO_APP_URL,getMarketoAppUrl());
                    if (doSave) {
                        session.save();
                    }

                    return Boolean.TRUE;
                }

            });
        } catch (RepositoryException e) {
            throw new IOException("Error storing Marketo settings into the repository.", e);
        }
    }

    /**
     * Returns whether the node changed. Absent and empty: nothing happens. Absent and "x": it is
     * set. "x" and "x": nothing happens. "x" and null or "": the property is removed.
     */
    private boolean setProperty(JCRNodeWrapper node, String propertyName, String value) throws RepositoryException {
        if ((!node.hasProperty(propertyName) && StringUtils.isNotEmpty(value)) || (node.hasProperty(propertyName) && !StringUtils.equals(node.getProperty(propertyName).getString(), value))) {
            // The condition above lets an empty value through only when the property exists, so
            // getProperty cannot fail here.
            if (StringUtils.isEmpty(value)) {
                node.getProperty(propertyName).remove();
            } else {
                node.setProperty(propertyName, value);
            }
            return true;
        }
        return false;
    }

    /**
     * Compares the stored long with the int value. For example, stored 5 and value 5 returns
     * false. A null value throws NullPointerException.
     */
    private boolean setProperty(JCRNodeWrapper node, String propertyName, Integer value) throws RepositoryException {
        if (!node.hasProperty(propertyName) || node.getProperty(propertyName).getLong() != value.intValue()) {
            node.setProperty(propertyName, value.intValue());
            return true;
        }
        return false;
    }

    private boolean setProperty(JCRNodeWrapper node, String propertyName, Boolean value) throws RepositoryException {
        // value unboxes for the != comparison, so a null Boolean throws NullPointerException.
        if (!node.hasProperty(propertyName) || value != node.getProperty(propertyName).getBoolean()) {
            node.setProperty(propertyName, value);
            return true;
        }
        return false;
    }

    private boolean setProperty(JCRNodeWrapper node, String propertyName, List<String> newValues) throws RepositoryException {
        boolean modified = false;
        if (node.hasProperty(propertyName) && node.getProperty(propertyName).isMultiple()) {
            JCRValueWrapper[] oldValues = node.getProperty(propertyName).getValues();
            if (newValues.size() != oldValues.length) {
                modified = true;
            }
            List<String> vals = new ArrayList<String>();
            for (JCRValueWrapper v : oldValues) {
                vals.add(v.getString());
            }
            for (String newValue : newValues) {
                if (vals.contains(newValue)) {
                    vals.remove(newValue);
                }
            }
            if (vals.size() != 0) {
                modified = true;
            }
        }
        if (!node.hasProperty(propertyName) || modified) {
            node.setProperty(propertyName, newValues.toArray(new String[newValues.size()]));
            return true;
        }
        return false;
    }

    /**
     * The pooling manager lets concurrent requests share connections. Each response must be
     * consumed to return its connection, as executeGetRequest does in finally.
     */
    public void initHttpClient() {
        httpClient = HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager())
                .build();
    }

    /** The REST API of the Munchkin account, or the platform's setting marketo.rest.url when it is set. */
    public String getMarketoBaseURL() {
        // getInstance may give null, and then the account-derived host is used.
        SettingsBean platformSettings = SettingsBean.getInstance();
        String url = platformSettings != null ? platformSettings.getProperty(REST_URL_SETTING) : null;
        // A configured value wins even when munchkinId is set. The fallback needs munchkinId to be
        // non-empty to form a usable host.
        return StringUtils.isNotEmpty(url) ? url : "https://" + munchkinId + ".mktorest.com";
    }

    /**
     * With a null result class the request is sent and null is returned without parsing the
     * response body. Status 400 and above raises HttpException. Any other failure is rethrown as
     * an IOException whose message holds only the part of the URL before the query.
     */
    private Object executeGetRequest(String path, Class<?> result) throws IOException {
        // path is appended as is, so it must begin with "/".
        String url = getMarketoBaseURL() + path;
        // the query string may carry the client secret, keep it out of messages
        String loggedUrl = StringUtils.substringBefore(url, "?");
        HttpGet getRequest = new HttpGet(url);

        // Asks for JSON because the body is parsed with Jackson below.
        getRequest.addHeader("accept", "application/json");

        HttpResponse response = null;
        try {

            // getClient may first run refresh, so a repository failure can surface here as
            // IOException.
            response = getClient().execute(getRequest);
            if (result != null) {

                // The status is checked only when a result class is given.
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode >= 400) {
                    // For example, a 401 becomes HttpException with statusCode 401. Being an
                    // IOException, it passes unchanged through the rethrow below.
                    throw new HttpException("Couldn't execute " + loggedUrl, null, statusCode);
                } else {
                    ObjectMapper mapper = new ObjectMapper();
                    // Jackson parse errors, such as unknown fields under the default settings, are
                    // IOExceptions and are rethrown as they are.
                    return mapper.readValue(response.getEntity().getContent(), result);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to connect to marketo [" + loggedUrl + "]", e);
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            // Only non-IO failures, such as runtime exceptions from the client, are wrapped here.
            throw new IOException("Unable to connect to marketo [" + loggedUrl + "]", e);
        } finally {
            if (response != null) {
                // Consuming the entity returns the pooled connection. It runs after the body has
                // been parsed or skipped.
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }

    }

    /**
     * The first call creates the client through refresh(), which also writes the current field
     * values to both workspaces. That makes the first request a repository write as well, which
     * fails the request when it fails.
     */
    public HttpClient getClient() throws IOException {
        if (httpClient == null) {
            refresh();
        }
        return httpClient;
    }

    /**
     * Clients built through HttpClients implement Closeable and take the first branch. A null
     * client falls through both branches and nothing happens.
     */
    private void closeHttpClient(HttpClient client) {
        if (client instanceof Closeable) {
            try {
                ((Closeable) client).close();
            } catch (IOException e) {
                logger.error("Error while shutting down HttpClient ", e);
            }
        } else if (client != null) {
            // Fallback for a non-Closeable client: shuts down its connection manager instead.
            client.getConnectionManager().shutdown();
        }
    }


    /**
     * Carries the HTTP status so callers can tell a rejected request apart from a network or
     * parsing failure. Both are IOExceptions.
     */
    public static class HttpException extends IOException {
        private final int statusCode;

        /**
         * executeGetRequest passes a null cause, since the failure comes from the status line and
         * not from another exception.
         */
        public HttpException(String message, Throwable cause, int statusCode) {
            super(message, cause);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }


    public String getMunchkinId() {
        return munchkinId;
    }

    /**
     * When marketo.rest.url is unset, this also changes the REST host. It is persisted to live
     * only by the next store.
     */
    public void setMunchkinId(String munchkinId) {
        this.munchkinId = munchkinId;
    }

    public boolean isMunchkinEnabled() {
        return munchkinEnabled;
    }

    /**
     * Setters only change memory. Nothing reaches the repository until refresh.
     */
    public void setMunchkinEnabled(boolean munchkinEnabled) {
        this.munchkinEnabled = munchkinEnabled;
    }

    public String getMunchkinPrivateCode() {
        return munchkinPrivateCode;
    }

    public void setMunchkinPrivateCode(String munchkinPrivateCode) {
        this.munchkinPrivateCode = munchkinPrivateCode;
    }

    public String getRestServiceClientId() {
        return restServiceClientId;
    }

    /**
     * Part of the minimal REST settings. An empty value makes refreshToken throw.
     */
    public void setRestServiceClientId(String restServiceClientId) {
        this.restServiceClientId = restServiceClientId;
    }

    public String getRestServiceClientSecret() {
        return restServiceClientSecret;
    }

    /**
     * Stored only in the default workspace. Setting null or "" removes the property on the next
     * store.
     */
    public void setRestServiceClientSecret(String restServiceClientSecret) {
        this.restServiceClientSecret = restServiceClientSecret;
    }

    public String getFormMappings() {
        return formMappings;
    }

    public void setFormMappings(String formMappings) {
        this.formMappings = formMappings;
    }

    public boolean isRtpEnabled() {
        return rtpEnabled;
    }

    public void setRtpEnabled(boolean rtpEnabled) {
        this.rtpEnabled = rtpEnabled;
    }

    public String getRtpAccount() {
        return rtpAccount;
    }

    public void setRtpAccount(String rtpAccount) {
        this.rtpAccount = rtpAccount;
    }

    public String getSettingsNodeUuid() {
        return settingsNodeUuid;
    }

    /**
     * Overwritten by the next load or store that reaches the node.
     */
    public void setSettingsNodeUuid(String settingsNodeUuid) {
        this.settingsNodeUuid = settingsNodeUuid;
    }

    public String getMailTemplatesNodeUuid() {
        return mailTemplatesNodeUuid;
    }

    /**
     * Overwritten by load and store just like the settings identifier.
     */
    public void setMailTemplatesNodeUuid(String mailTemplatesNodeUuid) {
        this.mailTemplatesNodeUuid = mailTemplatesNodeUuid;
    }

    public String getSiteKey() {
        return siteKey;
    }

    /**
     * Later load, store and remove calls use the new key. The HTTP client and cached token are
     * kept.
     */
    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    public boolean isFileSyncEnabled() {
        return fileSyncEnabled;
    }

    /**
     * The next store adds or removes the hidden mixin on the files/marketo folder to match this
     * flag.
     */
    public void setFileSyncEnabled(boolean fileSyncEnabled) {
        this.fileSyncEnabled = fileSyncEnabled;
    }

    public Integer getFileSyncFolderId() {
        return fileSyncFolderId;
    }

    /**
     * Must stay non-null, since store unboxes it when comparing with the stored long.
     */
    public void setFileSyncFolderId(Integer fileSyncFolderId) {
        this.fileSyncFolderId = fileSyncFolderId;
    }

    public String getMarketoPlaceholders() {
        return marketoPlaceholders;
    }

    /**
     * A null or empty value removes the stored placeholders property on the next store.
     */
    public void setMarketoPlaceholders(String marketoPlaceholders) {
        this.marketoPlaceholders = marketoPlaceholders;
    }

    public String getMarketoAppUrl() {
        return marketoAppUrl;
    }

    /**
     * Persisted to the public live node on the next store. An empty value removes the property
     * there.
     */
    public void setMarketoAppUrl(String marketoAppUrl) {
        this.marketoAppUrl = marketoAppUrl;
    }
}
