package org.selveno.modules.elasticsearch;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.client.Client;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.elasticsearch.indexer.ESIndexer;
import org.selveno.modules.elasticsearch.indexer.ESIndexerJCRListener;
import org.selveno.modules.elasticsearch.indexer.NodeOperations;
import org.selveno.modules.elasticsearch.util.Pair;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.security.license.LicenseCheckerService;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Owns the Elasticsearch settings stored in JCR and the indexer built from them, and registers the
 * JCR listeners that feed the indexer. Publishing an ESSettingsChangedEvent restarts it with
 * settings reloaded from the repository.
 */
public class ESService implements ApplicationListener<ApplicationEvent> {
    private static final String FEATURE = "org.selveno.search-provider-elasticsearch";
    public static final String MODULE_ID = "search-provider-elasticsearch";

    public static final String ES_SETTINGS_NODETYPE = "jnt:elasticSearchSettings";
    private static final String ES_SETTINGS_NAME = "elasticsearch-settings";
    private static final String SETTINGS_NAME = "settings";
    private static final String SETTINGS_PATH = "/settings";
    public static final String ES_SETTINGS_PATH = SETTINGS_PATH + "/" + ES_SETTINGS_NAME;

    private static final String DEFAULT_CLUSTER_NAME = "elasticsearch";

    private static final String CLUSTER_NAME_PROP = "j:clusterName";
    private static final String INDICES_PROP = "j:indices";
    protected static final String INDEXED_NODETYPES_PROP = "j:indexedNodes";
    protected static final String EXCLUDED_PROPERTIES_PROP = "j:additionalExcludedProperties";
    private static final String SETTINGS_NODETYPE = "jnt:globalSettings";
    protected static final String INDEX_NAME_PREFIX = "selveno-frontend-search";
    protected static final String INDEX_NAME_SEPARATOR = "__";
    /**
     * Will be loaded in the start method, from META-INF/settings/analyzers-dic.properties
     */
    private static final Properties LANGUAGE_ANALYZERS = new Properties();
    private static final Logger logger = LoggerFactory.getLogger(ESService.class);

    /**
     * Any listener of this type makes the service stop and start again, which rereads the settings
     * node and builds a new indexer.
     */
    public static class ESSettingsChangedEvent extends ApplicationEvent {

        private static final long serialVersionUID = 3762898577271668634L;

        public ESSettingsChangedEvent(Object source) {
            super(source);
        }

    }

    /**
     * Keeps the JCR listeners registered once across stop/start cycles, so a restart never leaves
     * duplicate listeners on a workspace.
     */
    private boolean listenersSet = false;

    private SelvenoTemplateManagerService selvenoTemplateManagerService;

    private SelvenoSitesService selvenoSitesService;

    private ESSettings settings;
    private String esDataDirPath;

    private ESIndexer indexer;

    /** List of node type name that will indexed in elasticsearch, used when no elasticsearch settings can be read from the repository */
    private Set<String> indexedNodeTypeNames;

    /** List of property names that should be excluded from indexation, used when no elasticsearch settings can be read from the repository */
    private Set<String> additionalExcludedProperties;

    private boolean sourceFieldEnabled;

    private int siteNodesQueryStepSize;

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Stop must come before start so the listeners are unregistered and the old indexer is
        // stopped before load() replaces it.
        if (event instanceof ESSettingsChangedEvent) {
            stop();
            start();
        }
    }

    public Client getClient() {
        return indexer.getClient();
    }

    public Properties getLanguageAnalyzers() {
        return LANGUAGE_ANALYZERS;
    }

    public void setSettingsBean(SettingsBean settingsBean) {
        String dfDataDir = settingsBean.getSelvenoVarDiskPath();
        File esDataDir = new File(dfDataDir, MODULE_ID);
        try {
            // Falls back to the var disk path itself if the canonical path of the module
            // subdirectory cannot be resolved.
            esDataDirPath = esDataDir.getCanonicalPath();
        } catch (IOException e) {
            esDataDirPath = dfDataDir;
        }
    }

    public boolean isEnabled() {
        return LicenseCheckerService.Stub.isAllowed(FEATURE);
    }

    public void start() {
        start(true);
    }

    private void start(boolean reloadConfig) {
        if (isEnabled()) {
            SelvenoTemplatesPackage selvenoTemplatesPackage = selvenoTemplateManagerService.getTemplatePackageRegistry().lookupById(MODULE_ID);
            URL settingsURL = selvenoTemplatesPackage.getBundle().getResource("META-INF/settings/analyzers-dic.properties");
            try {
                // The analyzer table is static and shared, and load() only adds or overwrites
                // keys, so entries from earlier starts stay.
                try (InputStream analyzersStream = settingsURL.openStream()) {
                    LANGUAGE_ANALYZERS.load(analyzersStream);
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }

            // With reloadConfig false, the existing settings and indexer are reused. Only load()
            // creates a new indexer.
            if (reloadConfig) {
                load();
            }

            this.indexer.start();

            if (!listenersSet) {
                // The "live" listener stays active during publication. The "default" listener does
                // not.
                handleListener(true, "live", true);
                handleListener(true, "default", false);
                listenersSet = true;
            }
        } else {
            logger.error("Cannot start ElasticSearch front-end search provider service because it's not authorized by your license.");
        }
    }

    private void handleListener(boolean register, final String targetWorkspace, final boolean availableDuringPublish) {
        ESIndexerJCRListener listener = new ESIndexerJCRListener();
        listener.setEsService(this);
        listener.setAvailableDuringPublish(availableDuringPublish);
        listener.setWorkspace(targetWorkspace);
        selvenoTemplateManagerService.getTemplatePackageRegistry().handleJCREventListener(listener, register);
    }

    public void stop() {
        if (isEnabled()) {
            if (listenersSet) {
                handleListener(false, "live", true);
                handleListener(false, "default", false);
                listenersSet = false;
            }
            indexer.stop();
        }
    }

    /**
     * @param cfg The config to store as saved JCR nodes.
     * @return null if either the elasticsearch settings did not exist or if they were not modified,
     *         otherwise the result of {@link #reIndex()} after the elasticsearch indices were rebuilt.
     */
    public Pair<Integer, Long> store(final ESSettings cfg) throws RepositoryException {
        // Returns null when the settings node had to be created, so a first save neither restarts
        // the service nor reindexes.
        Boolean didWeHaveChanges = JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Boolean>() {
            @Override
            public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                return store(cfg, session);
            }
        });

        // A changed cluster name or index list needs a new client, so the restart must happen
        // before the reindex.
        if (didWeHaveChanges != null && didWeHaveChanges) {
            stop();
            start();

            return reIndex();
        }
        return null;
    }

    private Boolean store(final ESSettings cfg, JCRSessionWrapper session) throws RepositoryException {
        // This replaces the in-memory settings even when nothing in the repository changes.
        this.settings = cfg;
        Pair<Boolean, JCRNodeWrapper> settingsNodeExists = ensureSettingsNodeExists(session);
        JCRNodeWrapper settingsNode = settingsNodeExists.second();
        boolean existed = settingsNodeExists.first();

        // For an existing node, each property is compared with the stored value and then
        // overwritten. The session is saved only when at least one value differs.
        if (existed) {
            String clusterName = cfg.getClusterName();
            boolean hasChanged = !settingsNode.getPropertyAsString(CLUSTER_NAME_PROP).equals(clusterName);
            settingsNode.setProperty(CLUSTER_NAME_PROP, clusterName);
            // Once hasChanged is true, it is passed on as the bypass flag, so later properties are
            // written without being read back.
            hasChanged = didPropertyUpdateChangeStoredData(settingsNode, INDICES_PROP, cfg.getIndices(), hasChanged);
            hasChanged = didPropertyUpdateChangeStoredData(settingsNode, INDEXED_NODETYPES_PROP, cfg.getIndexedNodeTypeNames(), hasChanged);
            hasChanged = didPropertyUpdateChangeStoredData(settingsNode, EXCLUDED_PROPERTIES_PROP, cfg.getAdditionalExcludedProperties(), hasChanged);
            if (hasChanged) {
                session.save();
            }

            return hasChanged;
        } else {
            // A newly created node is filled completely and saved. Null is returned so callers can
            // tell creation apart from an unchanged update.
            settingsNode.setProperty(CLUSTER_NAME_PROP, cfg.getClusterName());
            settingsNode.setProperty(INDICES_PROP, cfg.getIndices().toArray(new String[cfg.getIndices().size()]));

            Set<String> typeNames = cfg.getIndexedNodeTypeNames();
            settingsNode.setProperty(INDEXED_NODETYPES_PROP, typeNames.toArray(new String[typeNames.size()]));

            Set<String> additionalExcludedProps = cfg.getAdditionalExcludedProperties();
            settingsNode.setProperty(EXCLUDED_PROPERTIES_PROP, additionalExcludedProps.toArray(new String[additionalExcludedProps.size()]));

            session.save();
            return null;
        }
    }

    private boolean didPropertyUpdateChangeStoredData(JCRNodeWrapper settingsNode, String property, Set<String> newValues, boolean hasAlreadyBeenChanged) throws RepositoryException {
        // When nothing has changed yet, this reads the property, compares it, then writes it. The
        // result is true if the stored set differed or an earlier property had already changed.
        return !readOrUpdateProperty(settingsNode, property, newValues, false, hasAlreadyBeenChanged).first() || hasAlreadyBeenChanged;
    }

    /**
     * Read or update one of the elasticsearch JCR settings of the given setting node.
     * If the property is being updated, the newly set values will be returned, but the <code>Pair.first</code> parameter of the return will be true when reading
     *
     * @param settingsNode the JCR setting to update
     * @param property the property name to update, e.g. {@link #INDICES_PROP}, {@link #INDEXED_NODETYPES_PROP} or {@link #EXCLUDED_PROPERTIES_PROP}
     * @param valuesToCheck if the property is being read, existing values will be checked against these, otherwise the existing values will be replaced by these.
     * @param read if true the property will just be read, otherwise its values will be updated
     * @param bypassCheckOfExisting will be used as the return boolean even if the property already exists when updating. Is ignored (but required) otherwise.
     * @return first is true if property existed and if it was just read, the values are equal to <code>valuesToCheck</code> or bypassCheckOfExisting just true.
     *         second is the values newly set for the property when updating or the existing values when reading.
     * @throws RepositoryException when the node is not found or when the given property is not found (while reading)
     */
    protected Pair<Boolean, Set<String>> readOrUpdateProperty(Node settingsNode, String property, Set<String> valuesToCheck, boolean read, boolean bypassCheckOfExisting) throws RepositoryException {
        // Null is treated as an empty set, both for comparing and for writing.
        if (valuesToCheck == null) {
            valuesToCheck = Collections.emptySet();
        }
        if (!read) {
            // When writing with the bypass flag set, the existing property is never read, so a
            // missing property cannot make this throw.
            boolean result = bypassCheckOfExisting;
            if (!bypassCheckOfExisting) {
                Set<String> valuesAsSet = readProperty(settingsNode, property);
                result = valuesAsSet.equals(valuesToCheck);
            }
            settingsNode.setProperty(property, valuesToCheck.toArray(new String[valuesToCheck.size()]));
            return new Pair<>(result, valuesToCheck);

        } if (!bypassCheckOfExisting) {
            Set<String> valuesAsSet = readProperty(settingsNode, property);
            return new Pair<>(valuesAsSet.equals(valuesToCheck), valuesAsSet);
        } else {
            // When reading with the bypass flag set, the node is not touched. The result is TRUE
            // with an empty set, not the stored values.
            return new Pair<>(Boolean.TRUE, new HashSet<String>());
        }
    }

    private Set<String> readProperty(Node settingsNode, String property) throws RepositoryException {
        // The property must exist and be multi-valued. Otherwise JCR throws instead of returning
        // an empty set.
        Value[] storedValues = settingsNode.getProperty(property).getValues();
        // Duplicate stored values collapse into one entry, and order is lost.
        Set<String> valuesAsSet = new HashSet<>(storedValues.length);
        for (Value value : storedValues) {
            valuesAsSet.add(value.getString());
        }
        return valuesAsSet;
    }

    /**
     * @return first is true when the node existed before this method call. Second is the settings node.
     */
    private Pair<Boolean, JCRNodeWrapper> ensureSettingsNodeExists(JCRSessionWrapper session) throws RepositoryException {
        boolean existed = true;
        JCRNodeWrapper settingsNode;
        try {
            settingsNode = session.getNode(ES_SETTINGS_PATH);
        } catch (PathNotFoundException e) {
            // nope, sadly it did not exist, let's create it
            existed = false;
            // New nodes are added to the session only. They persist once the caller saves.
            if (session.nodeExists(SETTINGS_PATH)) {
                settingsNode = session.getNode(SETTINGS_PATH).addNode(ES_SETTINGS_NAME, ES_SETTINGS_NODETYPE);
            } else {
                settingsNode = session.getNode("/").addNode(SETTINGS_NAME, SETTINGS_NODETYPE).addNode(ES_SETTINGS_NAME, ES_SETTINGS_NODETYPE);
            }
        }
        return new Pair<>(existed, settingsNode);
    }

    protected void load() {
        // Array slots let the anonymous callback pass flags out. [0] is true when the stored node
        // types equal the defaults. [1] is true when the stored excluded properties are empty.
        // Both stay false when the node was just created.
        final boolean[] hasDefaults = new boolean[2];
        try {
            settings = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<ESSettings>() {
                @Override
                public ESSettings doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    ESSettings cfg = new ESSettings();
                    cfg.setSourceFieldEnabled(sourceFieldEnabled);

                    Pair<Boolean, JCRNodeWrapper> settingsNodeExists = ensureSettingsNodeExists(session);
                    JCRNodeWrapper settingsNode = settingsNodeExists.second();

                    if (settingsNodeExists.first()) {
                        cfg.setClusterName(settingsNode.getPropertyAsString(CLUSTER_NAME_PROP));
                        cfg.setIndices(readOrUpdateProperty(settingsNode, INDICES_PROP, null, true, false).second());

                        Pair<Boolean, Set<String>> indexedNodesFromJCR = readOrUpdateProperty(settingsNode, INDEXED_NODETYPES_PROP, ESSettings.DEFAULT_INDEXED_NODES, true, false);
                        // if the first value is true, the indexed node types that were read are all equal to the defaults, so we may
                        // want to update the values with the ones configured on this service
                        hasDefaults[0] = indexedNodesFromJCR.first();
                        cfg.setIndexedNodeTypeNames(indexedNodesFromJCR.second());

                        Pair<Boolean, Set<String>> excludedPropsFromJCR = readOrUpdateProperty(settingsNode, EXCLUDED_PROPERTIES_PROP, Collections.<String>emptySet(), true, false);
                        // if the first value is true, see indexed node types just above
                        hasDefaults[1] = excludedPropsFromJCR.first();
                        cfg.setAdditionalExcludedProperties(excludedPropsFromJCR.second());
                    } else {
                    	// we force a unique cluster name in dev-mode
                        cfg.setClusterName(DEFAULT_CLUSTER_NAME + (Utils.isDevMode() ? "-" + UUID.randomUUID().toString() : ""));
                        cfg.setIndices(new HashSet<String>());

                        cfg.setIndexedNodeTypeNames(indexedNodeTypeNames != null && !indexedNodeTypeNames.isEmpty() ? indexedNodeTypeNames : ESSettings.DEFAULT_INDEXED_NODES);
                        if (additionalExcludedProperties != null && !additionalExcludedProperties.isEmpty()) {
                            cfg.setAdditionalExcludedProperties(additionalExcludedProperties);
                        }

                        // Persists the first-time settings right away, so the next load takes the
                        // branch that reads the existing node. The unsaved nodes are discarded first so
                        // that store creates and fills them itself.
                        session.refresh(false);
                        store(cfg, session);
                    }
                    return cfg;
                }

            });
        } catch (RepositoryException e) {
            logger.error("Error reading elasticsearch settings from the repository.", e);
            // let's create fallback settings :
            settings = new ESSettings();
            settings.setSourceFieldEnabled(sourceFieldEnabled);
        }

        // Service-configured node types override stored ones only if the repository still holds
        // exactly the defaults. Values edited in the repository win over configuration.
        boolean hasIndexedNodes = hasDefaults[0] && indexedNodeTypeNames != null && !indexedNodeTypeNames.isEmpty()
                && !ESSettings.DEFAULT_INDEXED_NODES.equals(indexedNodeTypeNames);
        if (hasIndexedNodes) {
            // we read some default values from the repository but we have other values configured on this service -
            // so we will assume the configured values are the ones that should be used
            settings.setIndexedNodeTypeNames(indexedNodeTypeNames);
        }

        // Configured excluded properties override only an empty stored set.
        boolean hasExcludedProps = hasDefaults[1] && additionalExcludedProperties != null && !additionalExcludedProperties.isEmpty();
        if (hasExcludedProps) {
            // we read some default values from the repository but we have other values configured on this service -
            // so we will assume the configured values are the ones that should be used
            settings.setAdditionalExcludedProperties(additionalExcludedProperties);
        }

        // Writes the overriding values back so the repository matches what the indexer uses. A
        // failure is only logged, and the in-memory override still applies.
        if (hasIndexedNodes || hasExcludedProps) {
            try {
                JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<Void>() {

                    @Override
                    public Void doInJCR(JCRSessionWrapper jcrSessionWrapper) throws RepositoryException {
                        store(settings, jcrSessionWrapper);
                        return null;
                    }
                });
            } catch (RepositoryException e) {
                logger.error("Couldn't save elasticsearch settings to the repository.", e);
            }
        }
        // A new indexer is created on every load, after the settings are final, because it is
        // built from this service.
        this.indexer = new ESIndexer(this);
    }

    public void updateIndicesIfNeeded(final Collection<? extends String> indexNames) {
        // addAll returns true only if at least one name was not already known, so repeated calls
        // with the same names skip the repository.
        boolean weAddedNewIndices = settings.getIndices().addAll(indexNames);

        if (weAddedNewIndices) {
            try {
                JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentSystemSession("default", null, null);
                JCRNodeWrapper settingsNode = ensureSettingsNodeExists(session).second();
                Set<String> allIndices = settings.getIndices();
                // The full index set is written, not only the newly added names.
                settingsNode.setProperty(INDICES_PROP, allIndices.toArray(new String[allIndices.size()]));
                session.save();
            } catch (RepositoryException e) {
                logger.error("Error when trying to update elasticsearch indices in the JCR settings", e);
            }
        }
    }
    
    public SelvenoSitesService getSelvenoSitesService() {
        return selvenoSitesService;
    }

    public void setSelvenoSitesService(SelvenoSitesService selvenoSitesService) {
        this.selvenoSitesService = selvenoSitesService;
    }

    public SelvenoTemplateManagerService getSelvenoTemplateManagerService() {
        return selvenoTemplateManagerService;
    }

    public void setSelvenoTemplateManagerService(SelvenoTemplateManagerService selvenoTemplateManagerService) {
        this.selvenoTemplateManagerService = selvenoTemplateManagerService;
    }

    public ESSettings getSettings() {
        return settings;
    }
    
    public String getESDataDirPath() {
        return esDataDirPath;
    }

    /**
     * Public access to {@link ESIndexer#reIndex()}
     */
    public Pair<Integer, Long> reIndex() throws RepositoryException {
        return indexer.reIndex();
    }

    public String getIndexName(Locale locale, String workspaceName) {
        return getIndexName(locale != null ? locale.toString() : null, workspaceName);
    }

    public String getIndexName(String language, String workspaceName) {
        // A null Locale ends up here as null and is rejected. A null workspace name throws on
        // toLowerCase.
        if (StringUtils.isEmpty(language)) {
            throw new IllegalArgumentException("Empty lang");
        }
        // Example: locale en_US and workspace "live" give "selveno-frontend-search__live__en_us".
        // Both parts are lowercased.
        return INDEX_NAME_PREFIX + INDEX_NAME_SEPARATOR + workspaceName.toLowerCase() + INDEX_NAME_SEPARATOR + language.toLowerCase();
    }

    public String getLocaleFromIndexName(String indexName) {
        // Returns the text after the last "__", so "selveno-frontend-search__live__en_us" gives
        // "en_us". The lowercased form does not restore the original locale case, and the name
        // must come from getIndexName.
        return indexName.substring(indexName.lastIndexOf(INDEX_NAME_SEPARATOR) + INDEX_NAME_SEPARATOR.length());
    }

    public void perform(NodeOperations operations) throws RepositoryException {
        indexer.perfom(operations);
    }

    public void setIndexedNodeTypeNames(String indexedNodeTypeNames) {
        this.indexedNodeTypeNames = replaceSetFromCommaSeparatedString(indexedNodeTypeNames, this.indexedNodeTypeNames);
    }

    static Set<String> replaceSetFromCommaSeparatedString(String commaSeparated, Set<String> setToReplace) {
        // A null string keeps the current set. Otherwise the set is replaced, not merged.
        if (commaSeparated != null) {
            // Each comma and each space counts as a separator, and runs of them produce no empty
            // entries. For example, "a, b,,c" becomes {a, b, c}.
            setToReplace = Sets.newHashSet(StringUtils.split(commaSeparated, ", "));
        }
        return setToReplace;
    }

    public void setAdditionalExcludedProperties(String additionalExcludedProperties) {
        this.additionalExcludedProperties = replaceSetFromCommaSeparatedString(additionalExcludedProperties, this.additionalExcludedProperties);
    }

    public void setSourceFieldEnabled(Boolean sourceFieldEnabled) {
        // When not configured, the _source field is enabled only in development mode.
        this.sourceFieldEnabled = sourceFieldEnabled != null ? sourceFieldEnabled : Utils.isDevMode();
    }

    public void setSiteNodesQueryStepSize(int siteNodesQueryStepSize) {
        this.siteNodesQueryStepSize = siteNodesQueryStepSize;
    }

    public int getSiteNodesQueryStepSize() {
        return siteNodesQueryStepSize;
    }
}
