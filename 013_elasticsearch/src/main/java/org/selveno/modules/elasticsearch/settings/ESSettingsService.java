/*
 * Keeps the ElasticSearch connection id read from the JCR settings node and hands out the
 * transport client of the connector service that matches it. start checks the license, loads the
 * settings and the update script, then opens an OSGi service tracker filtered on that id. stop
 * closes that tracker and the lazily opened tracker that lists all connectors. store writes a new
 * id through a system session and restarts the service only when an existing value changed, while
 * onEvent restarts it when the node changes from outside this instance. getClient and
 * isClientAvailable read the settings and tracker fields that start sets and stop clears.
 */
package org.selveno.modules.elasticsearch.settings;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.elasticsearch.client.transport.TransportClient;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.ESConstants;
import org.selveno.modules.elasticsearch.ESNotConnectedException;
import org.selveno.modules.elasticsearchconnector.http.TransportClientService;
import org.selveno.osgi.FrameworkService;
import org.selveno.security.license.LicenseCheckerService;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main ElasticSearch support service that provides access to the ElasticSearch client for the configured ElasticSearch connection and is able to read and write
 * ElasticSearch configuration to / from the JCR.
 * 
 */
public class ESSettingsService extends DefaultEventListener implements BundleContextAware, ExternalEventListener {

    private static final Logger logger = LoggerFactory.getLogger(ESSettingsService.class);

    /**
     * Open only between a start that found a configured id and the next stop; null otherwise,
     * which getClient and isClientAvailable treat as not connected.
     */
    private ServiceTracker<TransportClientService, TransportClientService> configuredTransportClientTracker;

    /**
     * Created on the first call to getAvailableConnectorsNames and set back to null by stop, so a
     * listing after a restart opens a fresh tracker.
     */
    private ServiceTracker<TransportClientService, TransportClientService> allTransportClientTracker;    

    private BundleContext bundleContext;

    /**
     * Replaced as a whole by load; starts empty so the getters work before the first start.
     */
    private ESSettings settings = new ESSettings();

    /**
     * Text of the update.painless bundle resource, set by load on each start; null until then.
     */
    private String updateScript;

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEventTypes() {
        // JCR event type constants are distinct bits, so their sum is the mask of property add,
        // remove and change events.
        return Event.PROPERTY_ADDED + Event.PROPERTY_REMOVED + Event.PROPERTY_CHANGED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getNodeTypes() {
        return new String[] { "jnt:elasticSearchSettings" };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        // Listens only under the node that load and store read and write.
        return "/settings/elasticsearch-settings";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEvent(EventIterator events) {
        // check the list of events
        boolean external = false;
        // One external event in the batch is enough to restart, so the scan stops at the first
        // one.
        while (events.hasNext()) {
            if (isExternal(events.nextEvent())) {
                external = true;
                break;
            }
        }

        // Changes saved through store on this instance already restart the service themselves, so
        // only batches with an external event go on.
        if (!external) {
            // no external events, so probably some other change
            return;
        }

        logger.info("Event received about changes in elasticsearch settings. Restarting service...");
        // Stop runs before start so the old tracker is closed before start puts a new one in the
        // field.
        stop();
        start();
        logger.info("Service restart done");
    }

    /**
     * @param bundleContext
     *            the OSGi bundle context to set
     */
    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public Set<String> getAvailableConnectorsNames() {
        // A new set is returned on each call; references without a databaseId property are
        // skipped.
        Set<String> availableConnectors = new HashSet<String>();
        if (allTransportClientTracker == null) {
            // Uses the connector filter with "*" to build the tracker for listing connectors,
            // unlike the configured id that start uses.
            allTransportClientTracker = new ServiceTracker<TransportClientService, TransportClientService>(bundleContext, buildFilter("*"), null);
            allTransportClientTracker.open();
        }
        if (allTransportClientTracker != null) {
            // getServiceReferences gives null, not an empty array, when nothing is tracked, hence
            // the null check below.
            ServiceReference<TransportClientService>[] serviceReferences = allTransportClientTracker.getServiceReferences();
            if (serviceReferences != null) {
                for (ServiceReference<TransportClientService> serviceReference : serviceReferences) {
                    Object databaseId = serviceReference.getProperty("databaseId");
                    if (databaseId != null) {
                        availableConnectors.add((String) databaseId);
                    }
                }
            }
        }

        return availableConnectors;
    }

    public static boolean isAllowedByLicense() {
        return LicenseCheckerService.Stub.isAllowed("org.selveno.search-provider-elasticsearch");
    }

    /**
     * Starts this service.
     */
    public void start() {
        // Without a license, settings are not reloaded and no tracker is opened here.
        if (isAllowedByLicense()) {
            logger.info("Starting settings service...");

            // initialize service configuration
            load();

            String esConnectionId = getSettings().getEsConnectionId();

            // An empty or null id stops here with no tracker, so the service stays unconnected
            // until a store or an external event with a non-empty id restarts it.
            if (StringUtils.isEmpty(esConnectionId)) {
                logger.info("No ElasticSearch connection configured");
                return;
            }

            configuredTransportClientTracker = new ServiceTracker<TransportClientService, TransportClientService>(bundleContext, buildFilter(esConnectionId), null) {
                @Override
                public TransportClientService addingService(ServiceReference<TransportClientService> reference) {
                    // Each matching connector service that appears triggers an OSGi framework
                    // event of type transportClientServiceAvailable before it is added to the
                    // tracker.
                    FrameworkService.sendEvent("org/selveno/dx/modules/search-provider-elasticsearch", Collections.singletonMap("type", "transportClientServiceAvailable"), true);
                    return super.addingService(reference);
                }
            };
            configuredTransportClientTracker.open();

            logger.info("...settings service start done.");

        } else {
            logger.error("Cannot start ElasticSearch front-end search provider service because it's not authorized by your license.");
        }
    }

    private Filter buildFilter(String databaseId) {
        // The id is formatted into the filter template from ESConstants; a syntax error becomes an
        // unchecked exception.
        final String filter = String.format(ESConstants.ES_CONNECTOR_FILTER, databaseId);
        try {
            return bundleContext.createFilter(filter);
        } catch (InvalidSyntaxException e) {
            throw new SelvenoRuntimeException("Unable to create osgi service filter: " + filter);
        }
    }

    /**
     * Stops the service by closing the transport client service trackers.
     */
    public void stop() {
        logger.info("Stopping service...");
        // Both trackers are nulled after closing, so stop can be called again without effect and
        // start begins with a fresh tracker.
        if (configuredTransportClientTracker != null) {
            configuredTransportClientTracker.close();
            configuredTransportClientTracker = null;
        }
        if (allTransportClientTracker != null) {
            allTransportClientTracker.close();
            allTransportClientTracker = null;
        }
        logger.info("...done stopping service");
    }

    /**
     * Stores the updated service configuration in the JCR repository and restarts the service if it was updated.
     * 
     * @param cfg
     *            the service configuration to store
     * @return <code>true</code> if an existing service configuration was changed and the service was restarted, <code>false</code> otherwise
     * @throws RepositoryException
     *             in case of JCR errors
     */
    public boolean store(final ESSettings cfg) throws RepositoryException {
        // The write runs in a system session; the flag is true only when an existing node held a
        // different id.
        final boolean didWeHaveChanges = JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Boolean>() {
            @Override
            public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                return store(cfg, session);
            }
        });

        // The restart re-reads the stored id and re-opens the tracker on the new connector.
        if (didWeHaveChanges) {
            // the configuration has changed, so restart the service
            stop();
            start();
            return true;
        }

        return false;
    }

    private boolean store(final ESSettings cfg, JCRSessionWrapper session) throws RepositoryException {
        // will create on the fly if it doesn't exist
        JCRNodeWrapper settingsNode = ensureSettingsNodeExists(session);

        // Read before setProperty, because that state decides whether a save is needed.
        boolean isNew = settingsNode.isNew();
        final String esConnectionId = cfg.getEsConnectionId();
        // Example: the node holds "es1" and cfg holds "es2", so hasChanged is true, the session is
        // saved and true is returned; the same id means no save and false. A new node is saved but
        // gives false, since there was no earlier setting to restart from.
        final boolean hasChanged = !StringUtils.equals(settingsNode.getPropertyAsString("j:esConnectionId"), esConnectionId);
        settingsNode.setProperty("j:esConnectionId", esConnectionId);
        // only save the session if this is a new node or if it is different from what was saved.
        if (isNew || hasChanged) {
            session.save();
        }
        return !isNew && hasChanged;
    }

    private JCRNodeWrapper ensureSettingsNodeExists(JCRSessionWrapper session) throws RepositoryException {
        JCRNodeWrapper settingsNode;
        try {
            // Same path as getPath, so the event listener sees changes to this node.
            settingsNode = session.getNode("/settings/elasticsearch-settings");
        } catch (PathNotFoundException e) {
            // create on the fly
            settingsNode = session.getNode("/settings").addNode("elasticsearch-settings", "jnt:elasticSearchSettings");
        }
        return settingsNode;
    }

    /**
     * Loads the service configuration from the JCR repository.
     */
    private void load() {
        try {
            // Reads through a system session; the result is assigned only after the script has
            // also loaded.
            ESSettings newSettings = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<ESSettings>() {

                @Override
                public ESSettings doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    ESSettings cfg = new ESSettings();
                    JCRNodeWrapper settingsNode;
                    try {
                        // A missing node yields empty settings, and the node is created and saved
                        // from them so the next load finds it.
                        settingsNode = session.getNode("/settings/elasticsearch-settings");
                        cfg.setEsConnectionId(settingsNode.getPropertyAsString("j:esConnectionId"));
                    } catch (PathNotFoundException e) {
                        // create on the fly
                        ensureSettingsNodeExists(session);
                        store(cfg, session);
                    }
                    return cfg;
                }

            });

            // Loaded before settings is replaced, so a failure here throws out of load and keeps
            // the previous settings.
            loadUpdateScript();

            settings = newSettings;
        } catch (RepositoryException e) {
            logger.error("Error reading elasticsearch settings from the repository.", e);
            // On repository errors the service falls back to empty settings, so start then reports
            // no configured connection.
            settings = new ESSettings();
        }
    }

    private void loadUpdateScript() {
        try {
            // Read from this bundle's own resources as UTF-8.
            updateScript = IOUtils.toString(bundleContext.getBundle().getResource("META-INF/script/update.painless"), Charsets.UTF_8);
        } catch (IOException e) {
            throw new SelvenoRuntimeException("Unable to load update.painless script file", e);
        }
    }

    /**
     * Return the ElasticSearch client for the current connection.
     * 
     * @return the ElasticSearch client for the current connection
     * @throws ESNotConnectedException
     *             if the ElasticSearch connection is not configured or is not available
     */
    public TransportClient getClient() throws ESNotConnectedException {
        // Only a null id is rejected here; an empty id passes this check, but start opens no
        // tracker for it, so it fails below.
        if (settings.getEsConnectionId() == null)
            throw new ESNotConnectedException("Unable to get ElasticSearch client, connection is not configured");
        TransportClient client = null;
        // The tracker holds a connector service only while one matching the configured id is
        // registered.
        if (configuredTransportClientTracker != null && configuredTransportClientTracker.getService() != null) {

            client = configuredTransportClientTracker.getService().getTransportClient();
        }
        // Covers three cases: no tracker, no tracked service, or a service that returns no client.
        if (client == null) {
            throw new ESNotConnectedException("Unable to get ElasticSearch client, connection is not available for id: " + settings.getEsConnectionId());
        }
        return client;
    }

    /**
     * Returns the current service configuration.
     * 
     * @return the current service configuration
     */
    public ESSettings getSettings() {
        // Callers get the live object, not a copy; ESSettingsHandler.init modifies it directly.
        return settings;
    }

    public String getUpdateScript() {
        return updateScript;
    }

    public boolean isClientAvailable() {
        // Unlike getClient, this does not check that the tracked service actually returns a
        // client.
        return settings.getEsConnectionId() != null && configuredTransportClientTracker != null && configuredTransportClientTracker.getService() != null;
    }
}
