/*
 * Keeps the Augmented Search connection id in the JCR node /settings/augmented-search-settings and
 * turns it into a tracked Elasticsearch client. start() calls load(), which re-registers this
 * object as a JCR listener, reads the stored id, the update script and the function scores, and
 * then opens a ServiceTracker filtered on that id. stop() closes both trackers and removes the
 * listener. store() and external property events restart the service with stop() then start(), so
 * the tracker follows the latest id. The other methods return the tracked client, its plugin list
 * and the index prefix, and throw ESNotConnectedException when no client is available.
 */
package org.selveno.modules.augmentedsearch.settings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;
import javax.jcr.observation.EventListenerIterator;
import javax.jcr.observation.ObservationManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConfig;
import org.selveno.modules.augmentedsearch.settings.indextemplate.IndexTemplateUtility;
import org.selveno.modules.augmentedsearch.settings.ingestionpipeline.IngestionPipelineUtility;
import org.selveno.modules.elasticsearchconnector.rest.ElasticRestHighLevelClient;
import org.selveno.osgi.FrameworkService;
import org.selveno.security.spi.LicenseCheckUtil;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.settings.SettingsBean;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service to handle storing and retrieval of the module regarding Elasticsearch settings
 */
@Component(service = {ESSettingsService.class, ExternalEventListener.class})
public class ESSettingsService extends DefaultEventListener implements ExternalEventListener {

    public static final String NOT_AUTHORIZED_BY_YOUR_LICENSE = "Cannot start Augmented Search service because it's not authorized by your license.";
    // Used both as log text and as exception message when a tracked or looked-up client is
    // missing.
    public static final String WILL_RESUME_WHEN_AVAILABLE = "Elasticsearch connection is not available, indexation will resume when available";
    // The %s is filled with a connection id; passing "*" makes a presence test that matches any
    // Elasticsearch connector with a databaseId property.
    public static final String ELASTICSEARCH_DATABASE_CONNECTOR_FILTER = "(&(databaseType=ELASTICSEARCH)(databaseId=%s))";
    private static final Logger logger = LoggerFactory.getLogger(ESSettingsService.class);

    // Tracks only the connector whose databaseId equals the stored connection id. It stays null
    // until start() finds an id, and stop() sets it back to null.
    private ServiceTracker<ElasticRestHighLevelClient, ElasticRestHighLevelClient> configuredTransportClientTracker;
    // Tracks every Elasticsearch connector. getAvailableConnectorsNames creates it on first use
    // and stop() closes it.
    private ServiceTracker<ElasticRestHighLevelClient, ElasticRestHighLevelClient> allTransportClientTracker;

    private BundleContext bundleContext;
    // Replaced as a whole by load(); it starts as an empty ESSettings, which means no connection
    // is configured.
    private ESSettings settings = new ESSettings();
    // Text of META-INF/script/update.painless, read again on each load().
    private String updateScript;
    private ESConfig esConfig;

    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        // The bundle context must be set before start(), since start() builds filters and trackers
        // from it.
        start();
    }

    @Deactivate
    public void deactivate() {
        stop();
    }

    @Reference(service = ESConfig.class)
    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    @Override
    public int getEventTypes() {
        // Only property changes reach onEvent; adding or removing a node alone does not.
        return Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;
    }

    @Override
    public String[] getNodeTypes() {
        return new String[] { "jnt:augmentedSearchSettings" };
    }

    @Override
    public String getPath() {
        return "/settings/augmented-search-settings";
    }

    @Override
    public void onEvent(EventIterator events) {
        boolean external = false;
        while (events.hasNext()) {
            // Stops at the first external event, because one is enough to trigger a single restart
            // for the whole batch.
            if (isExternal(events.nextEvent())) {
                external = true;
                break;
            }
        }

        // if not external this will be handled by the settings service itself.
        if (!external) {
            return;
        }

        logger.info("Event received about changes in elasticsearch settings. Restarting service...");
        // stop() runs before start() so the old tracker and listener are closed before new ones
        // are created.
        stop();
        start();
        logger.info("Service restart done");
    }

    /**
     * Get the available connector names, if any
     *
     * @return the available connector names, if any
     */
    public Map<String, JSONArray> getAvailableConnectorsNames() {
        // LinkedHashMap keeps the order in which the tracker returned the references.
        Map<String, JSONArray> availableConnectors = new LinkedHashMap<>();
        if (allTransportClientTracker == null) {
            // Created lazily with the "*" filter, so every connector that has a databaseId is
            // seen; it stays open until stop().
            allTransportClientTracker = new ServiceTracker<ElasticRestHighLevelClient, ElasticRestHighLevelClient>(bundleContext, buildFilter("*"), null);
            allTransportClientTracker.open();
        }
        ServiceReference<ElasticRestHighLevelClient>[] serviceReferences = allTransportClientTracker.getServiceReferences();
        // ServiceTracker.getServiceReferences returns null, not an empty array, when nothing is
        // tracked.
        if (serviceReferences != null) {
            for (ServiceReference<ElasticRestHighLevelClient> serviceReference : serviceReferences) {
                Object databaseId = serviceReference.getProperty("databaseId");
                // A connector without a databaseId is skipped, because the id is the map key.
                if (databaseId != null) {
                    ElasticRestHighLevelClient service = bundleContext.getService(serviceReference);
                    try {
                        String plugins = service.performRequest(new Request("GET", "/_nodes/plugins"));
                        JSONObject nodes = (JSONObject) ((JSONObject) JSONValue.parse(plugins)).get("nodes");
                        // Only the first entry under "nodes" is read, so on a cluster with several
                        // nodes the plugins reported are those of that one node.
                        JSONArray pluginsArray = (JSONArray) ((JSONObject) ((Map.Entry) nodes.entrySet().iterator().next()).getValue()).get("plugins");
                        logger.info("Plugins installed on {} are {}", databaseId, pluginsArray);
                        availableConnectors.put((String) databaseId, pluginsArray);
                    } catch (IOException e) {
                        // A failed request only drops this connector from the result; the loop
                        // still queries the others.
                        logger.error("Could not load plugins information for {}", databaseId, e);
                    } finally {
                        // Balances the getService call above so the registry use count returns to
                        // its earlier value.
                        bundleContext.ungetService(serviceReference);
                    }
                }
            }
        }
        return availableConnectors;
    }

    public static boolean isAllowedByLicense() {
        return LicenseCheckUtil.isAllowed("org.selveno.search-provider-elasticsearch");
    }

    public void start() {
        if (isAllowedByLicense()) {
            logger.info("Starting settings service...");
            // load() runs first because the connection id it reads decides the tracker filter. It
            // also re-registers the JCR listener even when no id is set.
            load();
            String esConnectionId = getSettings().getEsConnectionId();
            // Without an id no tracker is created, so getElasticsearchConnection and
            // isClientAvailable report no connection until a store or an external change restarts
            // the service.
            if (StringUtils.isEmpty(esConnectionId)) {
                logger.info("No ElasticSearch connection configured");
                return;
            }

            configuredTransportClientTracker = new ServiceTracker<ElasticRestHighLevelClient, ElasticRestHighLevelClient>(bundleContext, buildFilter(esConnectionId), null) {
                @Override
                public ElasticRestHighLevelClient addingService(ServiceReference<ElasticRestHighLevelClient> reference) {
                    // Sends an event each time a matching connector appears, then lets the tracker
                    // keep the service as usual.
                    FrameworkService.sendEvent("org/selveno/modules/augmented-search", Collections.singletonMap("type", "transportClientServiceAvailable"), true);
                    return super.addingService(reference);
                }
            };
            configuredTransportClientTracker.open();
            logger.info("...settings service start done.");
        } else {
            logger.error(ESSettingsService.NOT_AUTHORIZED_BY_YOUR_LICENSE);
        }
    }

    private Filter buildFilter(String databaseId) {
        // The databaseId is inserted into the LDAP filter as it is. Characters that break the
        // filter syntax end in a SelvenoRuntimeException.
        String filter = String.format(ELASTICSEARCH_DATABASE_CONNECTOR_FILTER, databaseId);
        try {
            return bundleContext.createFilter(filter);
        } catch (InvalidSyntaxException e) {
            throw new SelvenoRuntimeException("Unable to create osgi service filter: " + filter);
        }
    }

    public void stop() {
        logger.info("Stopping service...");
        // Trackers are set to null after close, so the getters report no client and
        // getAvailableConnectorsNames opens a new tracker on its next call.
        if (configuredTransportClientTracker != null) {
            configuredTransportClientTracker.close();
            configuredTransportClientTracker = null;
        }
        if (allTransportClientTracker != null) {
            allTransportClientTracker.close();
            allTransportClientTracker = null;
        }
        final ESSettingsService esSettingsService = this;
        try {
            // Uses the same system-session call as load(), so the listener is removed from the
            // observation manager it was added to. A RepositoryException is only logged, and
            // stopping goes on.
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<Void>() {
                @Override
                public Void doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    unregisterEventListener(session, esSettingsService);

                    return null;
                }
            });
        } catch (RepositoryException e) {
            logger.error("Could not unregister JCR listener while stopping ESSettingsService.", e);
        }
        logger.info("...done stopping service");
    }

    // Removes at most one listener: the first one whose class equals this service's class. It
    // returns the observation manager so that load() can add the listener again on the same
    // manager.
    private ObservationManager unregisterEventListener(JCRSessionWrapper session, ESSettingsService esSettingsService) throws RepositoryException {
        final ObservationManager observationManager = session.getWorkspace().getObservationManager();
        final EventListenerIterator registeredEventListeners = observationManager.getRegisteredEventListeners();
        while (registeredEventListeners.hasNext()) {
            try {
                final EventListener eventListener = registeredEventListeners.nextEventListener();
                if (!eventListener.getClass().equals(esSettingsService.getClass())) {
                    continue;
                }
                observationManager.removeEventListener(eventListener);
                break;
            } catch (ClassCastException e) {
                // A listener from another class loader can throw ClassCastException while being
                // iterated; the exception is logged at debug level and the loop moves on.
                logger.debug("Listeners is not in same classloader. {}", e.getMessage());
            }
        }
        return observationManager;
    }

    // Restarts the service only when the connection id changed, and returns true in that case. For
    // example, storing the id that is already saved returns false and leaves the tracker
    // unchanged.
    public boolean store(final ESSettings cfg) throws RepositoryException {
        // TODO: Shouldn't we return the new settings instead of a boolean?
        boolean didWeHaveChanges = JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Boolean>() {
            public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                return store(cfg, session);
            }
        });
        if (didWeHaveChanges) {
            stop();
            start();
            return true;
        }
        return false;
    }

    private boolean store(ESSettings cfg, JCRSessionWrapper session) throws RepositoryException {
        JCRNodeWrapper settingsNode = ensureSettingsNodeExists(session);
        // Read before setProperty so that a newly created node is saved even when the id did not
        // change.
        boolean isNew = settingsNode.isNew();

        String esConnectionId = cfg.getEsConnectionId();
        // StringUtils.equals is null-safe: null against null counts as unchanged, and null against
        // a value counts as changed.
        boolean hasChanged = !StringUtils.equals(settingsNode.getPropertyAsString("j:esConnectionId"), esConnectionId);
        settingsNode.setProperty("j:esConnectionId", esConnectionId);
        if (isNew || hasChanged) {
            session.save();
        }
        // True when the connection id changed, so the caller restarts the service. This includes
        // creating the node for the first time with a connection id.
        return hasChanged;
    }

    private JCRNodeWrapper ensureSettingsNodeExists(JCRSessionWrapper session) throws RepositoryException {
        JCRNodeWrapper settingsNode;
        try {
            // On PathNotFoundException the node is added under /settings. In the shown callers it
            // is saved later by store(cfg, session).
            settingsNode = session.getNode("/settings/augmented-search-settings");
        } catch (PathNotFoundException e) {
            settingsNode = session.getNode("/settings").addNode("augmented-search-settings", "jnt:augmentedSearchSettings");
        }
        return settingsNode;
    }

    private void load() {
        try {
            final ESSettingsService esSettingsService = this;
            ESSettings newSettings = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null,
                    new JCRCallback<ESSettings>() {
                        public ESSettings doInJCR(JCRSessionWrapper session) throws RepositoryException {
                            ObservationManager observationManager = unregisterEventListener(session, esSettingsService);
                            // The listener is removed first and then added again, so repeated
                            // loads leave one registration. The final true is the JCR noLocal
                            // flag, which stops changes made through this session from being
                            // delivered back to it.
                            observationManager.addEventListener(esSettingsService, esSettingsService.getEventTypes(), esSettingsService.getPath(),
                                    esSettingsService.isDeep(), esSettingsService.getUuids(), esSettingsService.getNodeTypes(), true);

                            // Starts empty, so a missing node yields settings with no connection
                            // id.
                            final ESSettings cfg = new ESSettings();
                            try {
                                JCRNodeWrapper settingsNode = session.getNode("/settings/augmented-search-settings");
                                cfg.setEsConnectionId(settingsNode.getPropertyAsString("j:esConnectionId"));
                            } catch (PathNotFoundException e) {
                                // on processing server, create the missing settings node
                                if (SettingsBean.getInstance().isProcessingServer()) {
                                    ensureSettingsNodeExists(session);
                                    // Saves the new node holding the empty configuration. The
                                    // change flag is ignored here because load() already runs as
                                    // part of a start.
                                    store(cfg, session);
                                }
                            }

                            return cfg;
                        }
                    });

            // The script and function scores are loaded before settings is replaced. If reading
            // the script throws, the previous settings stay in place.
            loadUpdateScript();
            FunctionScoreConfig.loadFunctionScores();
            settings = newSettings;
        } catch (RepositoryException e) {
            logger.error("Error reading elasticsearch settings from the repository.", e);
            // After a repository error the service has no connection id, so start() creates no
            // tracker.
            settings = new ESSettings();
        }
    }

    private void loadUpdateScript() {
        try {
            // getResource gives a URL inside the bundle, and IOUtils reads it fully as UTF-8 text.
            updateScript = IOUtils.toString(bundleContext.getBundle().getResource("META-INF/script/update.painless"),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SelvenoRuntimeException("Unable to load update.painless script file", e);
        }
    }

    /**
     * Retrieve a client to use in order to send requests to Elasticsearch
     *
     * @return an Elasticsearch client
     * @throws ESNotConnectedException
     */
    public RestHighLevelClient getClient() throws ESNotConnectedException {
        return getElasticRestHighLevelClient().getClient();
    }

    public ElasticRestHighLevelClient getElasticRestHighLevelClient() throws ESNotConnectedException {
        // When the license check fails, start() never called load(), so the id is null; the
        // message then names the license instead of the missing configuration.
        if (settings.getEsConnectionId() == null) {
            throw isAllowedByLicense() ? new ESNotConnectedException("Unable to get ElasticSearch client, connection is not configured") : new ESNotConnectedException(
                    ESSettingsService.NOT_AUTHORIZED_BY_YOUR_LICENSE);
        }
        ElasticRestHighLevelClient elasticsearchConnection = getElasticsearchConnection();
        try {
            // A ping that returns false and one that throws IOException both end in the same
            // ESNotConnectedException.
            if (!elasticsearchConnection.getClient().ping(RequestOptions.DEFAULT)) {
                throw new ESNotConnectedException("Elasticsearch is not responding to ping");
            }
        } catch (IOException e) {
            throw new ESNotConnectedException("Elasticsearch is not responding to ping");
        }
        return elasticsearchConnection;
    }

    /**
     * Retrieve the indices prefix, preceded by the connection's environment prefix if one is set
     *
     * @return the indices prefix, preceded by the connection's environment prefix if one is set
     */
    public String getElasticsearchPrefix() {
        String prefix = null;
        if (settings.getEsConnectionId() != null) {
            try {
                // A missing connector is only logged here, and the code falls back to the indices
                // prefix alone.
                prefix = getElasticsearchPrefix(settings.getEsConnectionId());
            } catch (ESNotConnectedException e) {
                logger.warn("Elasticsearch connector is not connected to Augmented Search: {}", e.getMessage());
            }
        }
        // Example: an environment prefix " dev " and an indices prefix "as" give "dev__as". A null
        // or blank environment prefix gives just "as".
        if (StringUtils.isBlank(prefix)) {
            prefix = getEsConfig().getIndicesPrefix();
        } else {
            prefix = prefix.trim() + "__" + getEsConfig().getIndicesPrefix();
        }
        return prefix;
    }

    public ESSettings getSettings() {
        return settings;
    }

    public String getUpdateScript() {
        return updateScript;
    }

    /**
     * Returns true if a valid ES connection exists and also a transport client could be successfully retrieved from the OSGi registry, otherwise false
     */
    public boolean isClientAvailable() {
        // Checks without throwing; getService returns null while no matching connector is
        // registered.
        return settings.getEsConnectionId() != null && configuredTransportClientTracker != null && configuredTransportClientTracker.getService() != null;
    }

    public ElasticRestHighLevelClient getElasticsearchConnection() throws ESNotConnectedException {
        // The tracker is null when start() has not run, found no id, or when stop() was called.
        if (configuredTransportClientTracker == null) {
            logger.warn(WILL_RESUME_WHEN_AVAILABLE);
            throw new ESNotConnectedException(WILL_RESUME_WHEN_AVAILABLE);
        }
        if (configuredTransportClientTracker.getService() == null) {
            logger.warn(WILL_RESUME_WHEN_AVAILABLE);
            throw new ESNotConnectedException(WILL_RESUME_WHEN_AVAILABLE);
        }
        return configuredTransportClientTracker.getService();
    }

    /**
     * Returns the list of plugins installed on the configured Elasticsearch server
     *
     * @return the list of plugins installed on the configured Elasticsearch server
     * @throws ESNotConnectedException
     */
    public List<String> getElasticsearchConnectionInstalledPlugins() throws ESNotConnectedException {
        if (configuredTransportClientTracker == null) {
            logger.warn(WILL_RESUME_WHEN_AVAILABLE);
            throw new ESNotConnectedException(WILL_RESUME_WHEN_AVAILABLE);
        }
        if (configuredTransportClientTracker.getService() == null) {
            logger.warn(WILL_RESUME_WHEN_AVAILABLE);
            throw new ESNotConnectedException(WILL_RESUME_WHEN_AVAILABLE);
        }

        try {
            // As in getAvailableConnectorsNames, only the first node's plugins are read, and only
            // their name fields are returned, in order.
            String pluginsJSON = configuredTransportClientTracker.getService().performRequest(new Request("GET", "/_nodes/plugins"));
            JSONObject nodes = (JSONObject) ((JSONObject) JSONValue.parse(pluginsJSON)).get("nodes");
            JSONArray pluginsArray = (JSONArray) ((JSONObject) ((Map.Entry) nodes.entrySet().iterator().next()).getValue()).get("plugins");
            List<String> plugins = new LinkedList<>();
            for (Object o : pluginsArray) {
                JSONObject plugin = (JSONObject) o;
                plugins.add((String) plugin.get("name"));
            }
            return plugins;
        } catch (IOException e) {
            logger.error(WILL_RESUME_WHEN_AVAILABLE, e);
            throw new ESNotConnectedException(WILL_RESUME_WHEN_AVAILABLE);
        }
    }

    public void setUpIndexTemplates() throws ESNotConnectedException, IOException, ParseException, RepositoryException {
        // Fetched first, so a missing or unresponsive connection aborts before any template is
        // written.
        ElasticRestHighLevelClient client = getElasticRestHighLevelClient();
        String prefix = getElasticsearchPrefix();
        IndexTemplateUtility.createShardsAndReplicasTemplate(this, prefix, esConfig);
        // A false result is only logged; the method still returns normally.
        if (!IndexTemplateUtility.createIndexTemplate(client.getClient(), prefix, esConfig)) {
            logger.error("Failed to set up index template, check elasticsearch configuration.");
        }
    }

    public void setUpIngestionPipelines() throws ESNotConnectedException, IOException, ESNotConfiguredException {
        // getClient pings first, so the pipeline is only created on a responding connection.
        RestHighLevelClient client = getClient();
        IngestionPipelineUtility.createLanguageDetectionIngestionPipeline(client, bundleContext, esConfig);
    }

    public ESConfig getEsConfig() {
        return esConfig;
    }

    private String getElasticsearchPrefix(String databaseId) throws ESNotConnectedException {
        // Queries the registry directly instead of the tracker, so a prefix can be read even when
        // start() opened no tracker.
        if (bundleContext == null) {
            logger.warn(WILL_RESUME_WHEN_AVAILABLE);
            throw new ESNotConnectedException(WILL_RESUME_WHEN_AVAILABLE);
        }

        try {
            Collection<ServiceReference<ElasticRestHighLevelClient>> serviceReferences = bundleContext.getServiceReferences(ElasticRestHighLevelClient.class,
                    String.format(ELASTICSEARCH_DATABASE_CONNECTOR_FILTER, databaseId));
            // This getServiceReferences overload returns an empty collection rather than null when
            // nothing matches.
            if (serviceReferences.isEmpty()) {
                logger.warn(WILL_RESUME_WHEN_AVAILABLE);
                throw new ESNotConnectedException(WILL_RESUME_WHEN_AVAILABLE);
            }
            // When several connectors match, only the first reference is used.
            ServiceReference<ElasticRestHighLevelClient> serviceReference = serviceReferences.iterator().next();
            ElasticRestHighLevelClient service = bundleContext.getService(serviceReference);
            try {
                return getPrefixValueIfImplemented(service);
            } finally {
                // Released in finally so the use count is balanced even if reading the prefix
                // throws.
                bundleContext.ungetService(serviceReference);
            }

        } catch (InvalidSyntaxException e) {
            logger.error(WILL_RESUME_WHEN_AVAILABLE, e);
            throw new ESNotConnectedException(WILL_RESUME_WHEN_AVAILABLE);
        }
    }

    // getMethod finds only a public no-argument getEnvironmentPrefix. If that method is absent, or
    // cannot be invoked, or throws, the result is null and the caller uses the indices prefix
    // alone.
    private String getPrefixValueIfImplemented(ElasticRestHighLevelClient service) {
        try {
            final Method getEnvironmentPrefix = service.getClass().getMethod("getEnvironmentPrefix");
            return (String) getEnvironmentPrefix.invoke(service);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }
}
