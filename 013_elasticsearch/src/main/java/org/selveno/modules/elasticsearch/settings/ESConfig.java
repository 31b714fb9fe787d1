/*
 * Holds the search provider's settings, received as an OSGi ManagedService. Each non-null update
 * parses the whole property dictionary into fields, marks the service configured and then sends a
 * configurationUpdated event, so listeners can read the new values. Node type and property names
 * are resolved against the NodeTypeRegistry while parsing; any that fail are dropped with a
 * warning. The retry wait strategy is built from the guava-retrying WaitStrategies factory. Apart
 * from getIndicesPrefix and isConfigured, every getter throws ESNotConfiguredException until the
 * first non-null update has been parsed.
 */
package org.selveno.modules.elasticsearch.settings;

import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESConfig implements ManagedService {

    /**
     * Accepted values of the waitStrategy property, matched by exact, case-sensitive enum name.
     */
    private enum WaitStrategyType {
        FIBONACCI,
        EXPONENTIAL,
        FIXED
    }

    private static final Logger logger = LoggerFactory.getLogger(org.selveno.modules.elasticsearch.settings.ESConfig.class);

    private static final String CONFIG_NAMESPACE_PREFIX = "org.selveno.services.search.provider.elasticsearch";
    private static final String INDICES_PREFIX = CONFIG_NAMESPACE_PREFIX + ".prefix";
    private static final String LANGUAGE_ANALYZER_PREFIX = CONFIG_NAMESPACE_PREFIX + ".language.analyzer.";
    private static final String FILE_MAPPED_NODE_TYPES_PROP = CONFIG_NAMESPACE_PREFIX + ".file.mappedNodetypes";
    private static final String CONTENT_MAPPED_NODE_TYPES_PROP = CONFIG_NAMESPACE_PREFIX + ".content.mappedNodetypes";
    private static final String CONTENT_INDEXED_SUB_NODE_TYPES_PROP = CONFIG_NAMESPACE_PREFIX + ".content.indexedSubNodeTypes";
    private static final String CONTENT_INDEXED_MAIN_RESOURCE_TYPES_PROP = CONFIG_NAMESPACE_PREFIX + ".content.indexedMainResourceTypes";
    private static final String WAIT_STRATEGY_PROP = CONFIG_NAMESPACE_PREFIX + ".indexation.retry.waitStrategy";
    private static final String BULK_OPERATIONS_BATCH_SIZE = CONFIG_NAMESPACE_PREFIX + ".operations.batch.size";

    /**
     * Set only after a successful parse and never reset.
     */
    private boolean configured = false;

    private String indicesPrefix;
    private Map<String, String> languageAnalyzers;
    private Set<ExtendedPropertyDefinition> fileMappedNodeTypesAndProperties;
    private Set<ExtendedPropertyDefinition> contentMappedNodeTypesAndProperties;
    private Set<String> contentIndexedSubNodes;
    private Set<String> contentIndexedMainResources;
    private WaitStrategy waitStrategy;
    private int bulkOperationsBatchSize;


    /**
     * OSGI
     */
    @Override
    public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        // A null dictionary is ignored without an event. A parse error, such as a non-numeric
        // batch size, propagates before configured is set and before the event is sent.
        if (properties == null) {
            return;
        }

        // store configuration
        parse(properties);

        // Set after parse, so a first update that fails while parsing leaves the service
        // unconfigured.
        configured = true;


        // send config updated event
        FrameworkService.sendEvent(
                "org/selveno/dx/modules/search-provider-elasticsearch",
                Collections.singletonMap("type", "configurationUpdated"), true);

        logger.info("ElasticSearch search provider configuration loaded");
    }

    public String getIndicesPrefix() {
        return indicesPrefix;
    }

    /**
     * Keyed by the suffix after the language analyzer prefix; returns null for a locale with no
     * configured analyzer.
     */
    public String getLanguageAnalyzer(String locale) throws ESNotConfiguredException {
        checkConfigured();
        return languageAnalyzers.get(locale);
    }

    public Set<ExtendedPropertyDefinition> getFileMappedNodeTypesAndProperties() throws ESNotConfiguredException {
        checkConfigured();
        return fileMappedNodeTypesAndProperties;
    }

    public Set<ExtendedPropertyDefinition> getContentMappedNodeTypesAndProperties() throws ESNotConfiguredException {
        checkConfigured();
        return contentMappedNodeTypesAndProperties;
    }

    public Set<String> getContentIndexedSubNodes() throws ESNotConfiguredException {
        checkConfigured();
        return contentIndexedSubNodes;
    }

    public Set<String> getContentIndexedMainResources() throws ESNotConfiguredException {
        checkConfigured();
        return contentIndexedMainResources;
    }

    public WaitStrategy getWaitStrategy() throws ESNotConfiguredException {
        checkConfigured();
        return waitStrategy;
    }

    public int getBulkOperationsBatchSize() throws ESNotConfiguredException {
        checkConfigured();
        return bulkOperationsBatchSize;
    }

    /**
     * Shared guard of the getters; the exception is checked, so callers must handle an
     * unconfigured provider.
     */
    private void checkConfigured() throws ESNotConfiguredException {
        if (!configured) {
            throw new ESNotConfiguredException("ElasticSearch search provider is not configured");
        }
    }

    private void parse(Dictionary<String, ?> properties) {
        Enumeration<String> keys = properties.keys();
        // The prefix defaults to "dx", which the builders turn into index prefixes such as
        // "dx__content__".
        indicesPrefix = getString(properties, INDICES_PREFIX, "dx");

        languageAnalyzers = new HashMap<>();
        // Every key starting with the analyzer prefix becomes an entry named by its suffix, so key
        // "...language.analyzer.fr" with value "french" maps "fr" to "french". Values are cast to
        // String, so a non-String value throws ClassCastException.
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (key.startsWith(LANGUAGE_ANALYZER_PREFIX)) {
                languageAnalyzers.put(key.substring(LANGUAGE_ANALYZER_PREFIX.length()), (String) properties.get(key));
            }
        }

        // Each mapped list may mix node type names and dotted property names; see
        // extractPropertyDefinitions.
        fileMappedNodeTypesAndProperties = extractPropertyDefinitions((String) properties.get(FILE_MAPPED_NODE_TYPES_PROP));
        contentMappedNodeTypesAndProperties = extractPropertyDefinitions((String) properties.get(CONTENT_MAPPED_NODE_TYPES_PROP));
        contentIndexedSubNodes = splitByComma((String) properties.get(CONTENT_INDEXED_SUB_NODE_TYPES_PROP));
        contentIndexedMainResources = splitByComma((String) properties.get(CONTENT_INDEXED_MAIN_RESOURCE_TYPES_PROP));
        // The batch size defaults to 500; a value that does not parse as an int throws
        // NumberFormatException out of parse.
        bulkOperationsBatchSize = getInt(properties, BULK_OPERATIONS_BATCH_SIZE, 500);
        // Runs last and catches its own errors, so a bad wait strategy setting does not block the
        // update.
        handleWaitStrategyParsing(properties);
    }

    private void handleWaitStrategyParsing(Dictionary<String, ?> properties) {
        try {
            // Defaults to FIBONACCI when the property is absent; an unknown name makes valueOf
            // throw, which leads to the fallback below.
            WaitStrategyType waitStrategyType = WaitStrategyType.valueOf(getString(properties, WAIT_STRATEGY_PROP, WaitStrategyType.FIBONACCI.name()));
            switch (waitStrategyType) {
                case FIBONACCI:
                    // Defaults are multiplier 1 and maximum 2 MINUTES, read from keys built by
                    // getWaitStrategyPropKey.
                    Long multiplier = getLong(properties, getWaitStrategyPropKey(WaitStrategyType.FIBONACCI, "multiplier", false), 1);
                    Long maximum = getLong(properties, getWaitStrategyPropKey(WaitStrategyType.FIBONACCI, "maximum", false), 2);
                    TimeUnit maxiumTimeUnit = TimeUnit.valueOf(getString(properties, getWaitStrategyPropKey(WaitStrategyType.FIBONACCI, "maximum", true), TimeUnit.MINUTES.name()));
                    waitStrategy = WaitStrategies.fibonacciWait(multiplier, maximum, maxiumTimeUnit);
                    break;
                case EXPONENTIAL:
                    Long exponentialMultiplier = getLong(properties, getWaitStrategyPropKey(WaitStrategyType.EXPONENTIAL, "multiplier", false), 1);
                    Long exponentialMaximum = getLong(properties, getWaitStrategyPropKey(WaitStrategyType.EXPONENTIAL, "maximum", false), 2);
                    TimeUnit exponentialMaxiumTimeUnit = TimeUnit.valueOf(getString(properties, getWaitStrategyPropKey(WaitStrategyType.EXPONENTIAL, "maximum", true), TimeUnit.MINUTES.name()));
                    waitStrategy = WaitStrategies.exponentialWait(exponentialMultiplier, exponentialMaximum, exponentialMaxiumTimeUnit);
                    break;
                case FIXED:
                    // The fixed strategy defaults to 100 MILLISECONDS between attempts.
                    Long sleep = getLong(properties, getWaitStrategyPropKey(WaitStrategyType.FIXED, "sleep", false), 100);
                    TimeUnit sleepTimeUnit = TimeUnit.valueOf(getString(properties, getWaitStrategyPropKey(WaitStrategyType.FIXED, "sleep", true), TimeUnit.MILLISECONDS.name()));
                    waitStrategy = WaitStrategies.fixedWait(sleep, sleepTimeUnit);
                    break;
            }
        } catch (Exception e) {
            logger.error("Error while parsing ElasticSearch wait strategy configuration: " + e.getMessage(), e);
            waitStrategy = WaitStrategies.fibonacciWait(100, 2, TimeUnit.MINUTES);
        }
    }

    private String getWaitStrategyPropKey(WaitStrategyType waitStrategy, String prop, boolean timeUnit) {
        // For FIBONACCI, "maximum" and true, this gives the waitStrategy property key followed by
        // ".FIBONACCI.maximumTimeUnit"; false drops the TimeUnit suffix.
        return WAIT_STRATEGY_PROP + "." + waitStrategy + "." + prop + (timeUnit ? "TimeUnit" : "");
    }

    private Set<String> splitByComma(String commaSeparated) {
        Set<String> nodetypes = new LinkedHashSet<>();
        // Null or empty input gives an empty set, not null.
        if (StringUtils.isEmpty(commaSeparated)) {
            return nodetypes;
        }
        // Each entry is trimmed and empty entries are dropped, so "jnt:a, ,jnt:b" yields jnt:a and
        // jnt:b; the LinkedHashSet keeps the configured order and collapses duplicates.
        for (String nodeType : Splitter.on(",").omitEmptyStrings().trimResults().splitToList(commaSeparated)) {
            try {
                // The lookup only validates the name. An unknown type is logged and left out
                // rather than failing the whole update.
                NodeTypeRegistry.getInstance().getNodeType(nodeType);
                nodetypes.add(nodeType);
            } catch (RepositoryException e) {
                logger.warn("unable to register nodetype [{}] from config file. {}", nodeType, e.getMessage());
            }
        }
        return nodetypes;
    }

    private Set<ExtendedPropertyDefinition> extractPropertyDefinitions(String commaSeparated) {
        Set<ExtendedPropertyDefinition> propertyDefinitions = new LinkedHashSet<>();
        if (StringUtils.isEmpty(commaSeparated)) {
            return propertyDefinitions;
        }
        for (String propertyDefinition : Splitter.on(",").omitEmptyStrings().trimResults().splitToList(commaSeparated)) {
            try {
                // An entry containing a dot is looked up as a single property definition. Any
                // other entry is taken as a node type and expands to all its declared properties
                // for which Utils.getFieldType gives a field type.
                boolean isPropertyDef = StringUtils.contains(propertyDefinition, ".");
                if (isPropertyDef) {
                    propertyDefinitions.add(Utils.lookupPropertyDefiniton(propertyDefinition));
                } else {
                    propertyDefinitions.addAll(Arrays.stream(((ExtendedNodeType) NodeTypeRegistry.getInstance().getNodeType(propertyDefinition)).getDeclaredPropertyDefinitions())
                            .filter(prop -> Utils.getFieldType(prop) != null)
                            .collect(Collectors.toSet()));
                }
            } catch (RepositoryException e) {
                logger.warn("Unable to register property definition [{}] from config file. {}", propertyDefinition, e.getMessage());
            }
        }
        return propertyDefinitions;
    }

    private long getLong(Dictionary<String, ?> properties, String key, long def) {
        // Numbers are converted directly and anything else is parsed from its string form, so
        // "250" and 250 both work. A non-numeric string throws NumberFormatException to the
        // caller.
        if (properties.get(key) != null) {
            Object val = properties.get(key);
            if (val instanceof Number) {
                return ((Number) val).longValue();
            } else if (val != null) {
                return Long.parseLong(val.toString());
            }
        }

        return def;
    }

    private int getInt(Dictionary<String, ?> properties, String key, int def) {
        if (properties.get(key) != null) {
            Object val = properties.get(key);
            if (val instanceof Number) {
                // A Long beyond int range wraps through intValue rather than failing.
                return ((Number) val).intValue();
            } else if (val != null) {
                return Integer.parseInt(val.toString());
            }
        }

        return def;
    }

    private String getString(Dictionary<String, ?> properties, String key, String def) {
        // Any value type is accepted through toString; an absent key gives the default.
        if (properties.get(key) != null) {
            Object val = properties.get(key);
            if (val != null) {
                return val.toString();
            }
        }
        return def;
    }

    /**
     * True from the first successfully parsed non-null update onward.
     */
    public boolean isConfigured() {
        return configured;
    }
}
