/*
 * Holds the module's OSGi configuration and answers typed questions about it. activate runs on
 * both activation and modification, replacing the stored properties and marking the module
 * configured only when a workspacesToIndex key is present. Getters read through get, which falls
 * back to a default for missing or blank values, or through getRequired, which throws
 * ESNotConfiguredException when the module is unconfigured or the key is empty. Nothing is cached:
 * list and number values are parsed again on each call, and a malformed number throws
 * NumberFormatException at that call rather than at activation.
 */
package org.selveno.modules.augmentedsearch.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jcr.nodetype.PropertyDefinition;

import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;
import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The module's configuration (META-INF/configurations/org.selveno.modules.augmentedsearch.cfg): what is indexed,
 * how, and how searches are highlighted and boosted. A change is announced with a configurationUpdated event.
 */
@Component(service = ESConfig.class, configurationPid = "org.selveno.modules.augmentedsearch", configurationPolicy = ConfigurationPolicy.OPTIONAL, immediate = true)
public class ESConfig {
    private static final Logger logger = LoggerFactory.getLogger(ESConfig.class);

    public enum WorkspacesToIndex {LIVE, ALL}

    public enum MergeStrategy {OVERRIDE, MERGE}

    public enum BoostableField {
        /**
         * Each constant pairs a boost key with an index field; CONTENT and CONTENT_CONTENT both
         * name jgql:content but read different keys, "boost.content" and "boost.content.content".
         */
        CONTENT("jgql:content"), CONTENT_CONTENT("jgql:content"), CONTENT_STEM("jgql:content.stem"), CONTENT_NGRAM("jgql:content.ngram"),
        CONTENT_PHRASE("jgql:content.phrase"),
        FILE_CONTENT("jgql:file_content"), FILE_CONTENT_CONTENT("jgql:file_content"), FILE_CONTENT_PHRASE("jgql:file_content.phrase"),
        MAIN("jgql:main"), MAIN_CONTENT("jgql:main"), MAIN_STEM("jgql:main.stem"), MAIN_NGRAM("jgql:main.ngram"), MAIN_PHRASE("jgql:main.phrase"),
        METADATA("jgql:metadata"), METADATA_CONTENT("jgql:metadata"), METADATA_STEM("jgql:metadata.stem"), METADATA_NGRAM("jgql:metadata.ngram"),
        METADATA_PHRASE("jgql:metadata.phrase");

        private final String asFieldName;

        BoostableField(String asFieldName) {
            this.asFieldName = asFieldName;
        }

        public String getASFieldName() {
            return asFieldName;
        }

        /** The configuration key of the field's boost, e.g. boost.content.stem. */
        String getKey() {
            // Lowercases the name and turns underscores into dots: MAIN_PHRASE gives
            // "boost.main.phrase".
            return "boost." + name().toLowerCase().replace('_', '.');
        }
    }

    private Map<String, Object> properties = Collections.emptyMap();
    private boolean configured;

    @Activate
    @Modified
    public void activate(Map<String, Object> properties) {
        // Copied, so later changes to the map passed in do not reach this component.
        this.properties = new HashMap<>(properties);
        // A workspacesToIndex key that is present but blank still counts as configured, yet
        // getRequired then reports it missing.
        this.configured = properties.containsKey("workspacesToIndex");
        logger.info("Augmented Search configuration {}", configured ? "loaded" : "missing");
        // The event is sent only while a bundle context exists, so activation outside a running
        // framework sends nothing.
        if (FrameworkService.getBundleContext() != null) {
            FrameworkService.sendEvent(ESConstants.EVENT_TOPIC, Collections.singletonMap("type", "configurationUpdated"), true);
        }
    }

    private String get(String key, String defaultValue) {
        Object value = properties.get(key);
        // Missing or blank values give the default; otherwise the value is trimmed, so "  5 " is
        // read as "5".
        return value == null || StringUtils.isBlank(value.toString()) ? defaultValue : value.toString().trim();
    }

    /**
     * Checks that the module is configured before looking at the key, so an unconfigured module
     * always gets the general message.
     */
    private String getRequired(String key) throws ESNotConfiguredException {
        if (!configured) {
            throw new ESNotConfiguredException("Augmented Search is not configured");
        }
        String value = get(key, null);
        if (value == null) {
            throw new ESNotConfiguredException("Augmented Search configuration lacks " + key);
        }
        return value;
    }

    private static Set<String> list(String value) {
        // Splits on commas, trims, drops empty entries and keeps the first of any repeats in their
        // original order: " a, ,b,a" gives [a, b]; null gives an empty set.
        return value == null ? new LinkedHashSet<>() : Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public boolean isConfigured() {
        return configured;
    }

    public String getIndicesPrefix() {
        return get("indicesPrefix", "selveno");
    }

    public int getNumberOfReplicas() {
        // -1 when unset; the same holds for the number of shards.
        return Integer.parseInt(get("numberOfReplicas", "-1"));
    }

    public int getNumberOfShards() {
        return Integer.parseInt(get("numberOfShards", "-1"));
    }

    public double getMaxShardSizeInGb() {
        return Double.parseDouble(get("maxShardSizeInGb", "30"));
    }

    public double getMinHeapPerShardInMb() {
        return Double.parseDouble(get("minHeapPerShardInMb", "50"));
    }

    /** In kilobytes. */
    public int getMaximumExtractedSize() {
        return Integer.parseInt(get("maximumExtractedSize", "1024"));
    }

    public int getRetryOnConflict() {
        return Integer.parseInt(get("retryOnConflict", "3"));
    }

    public String getJournalEventReaderKey() {
        return get("journalEventReaderKey", "augmentedSearchIndexer");
    }

    public boolean isReplayMissedJcrEvents() {
        return Boolean.parseBoolean(get("replayMissedJcrEvents", "false"));
    }

    public boolean isScheduleJobASAP() {
        return Boolean.parseBoolean(get("scheduleJobASAP", "true"));
    }

    public boolean isRecordErrorsInJCR() {
        return Boolean.parseBoolean(get("recordErrorsInJCR", "true"));
    }

    public boolean isReindexParentIfMissing() {
        return Boolean.parseBoolean(get("reindexParentIfMissing", "true"));
    }

    public boolean indexParentCategories() {
        return Boolean.parseBoolean(get("indexParentCategories", "false"));
    }

    /** File extensions whose files are indexed; "*" for all. */
    public Set<String> getIndexedFileExtensions() {
        // An unset value gives the set {"*"}.
        return list(get("indexedFileExtensions", "*"));
    }

    public float getFieldBoostValue(BoostableField field) {
        // 1 when unset, so a field without a boost key keeps its normal weight.
        return Float.parseFloat(get(field.getKey(), "1"));
    }

    public WorkspacesToIndex getWorkspacesToIndex() throws ESNotConfiguredException {
        // Uppercased before lookup, so "live" is accepted; a value other than LIVE or ALL throws
        // IllegalArgumentException.
        return WorkspacesToIndex.valueOf(getRequired("workspacesToIndex").toUpperCase());
    }

    public int getBulkOperationsBatchSize() throws ESNotConfiguredException {
        return Integer.parseInt(getRequired("bulkOperationsBatchSize"));
    }

    /** The node types indexed as documents of their own, in the configured order. */
    public Set<String> getContentIndexedMainResources() throws ESNotConfiguredException {
        return list(getRequired("content.indexedMainResources"));
    }

    /** The node types whose nodes are indexed within their main resource. */
    public Set<String> getContentIndexedSubNodes() throws ESNotConfiguredException {
        return list(getRequired("content.indexedSubNodes"));
    }

    public Set<ExtendedPropertyDefinition> getContentMappedNodeTypesAndProperties() throws ESNotConfiguredException {
        // The key itself is optional here, so a missing key gives an empty set, but an
        // unconfigured module still throws.
        return propertyDefinitions(get("content.mappedProperties", null));
    }

    public Set<ExtendedPropertyDefinition> getFileMappedNodeTypesAndProperties() throws ESNotConfiguredException {
        return propertyDefinitions(get("file.mappedProperties", null));
    }

    /** Each "type/property" entry names a property definition of a registered node type; a new set at each call. */
    private Set<ExtendedPropertyDefinition> propertyDefinitions(String value) throws ESNotConfiguredException {
        if (!configured) {
            throw new ESNotConfiguredException("Augmented Search is not configured");
        }
        Set<ExtendedPropertyDefinition> definitions = new LinkedHashSet<>();
        for (String entry : list(value)) {
            try {
                // The type name is the text before the first "/" and the property name the text
                // after it; an entry with no "/" matches no property and adds nothing.
                ExtendedNodeType type = NodeTypeRegistry.getInstance().getNodeType(StringUtils.substringBefore(entry, "/"));
                for (PropertyDefinition definition : type.getPropertyDefinitions()) {
                    if (definition.getName().equals(StringUtils.substringAfter(entry, "/"))) {
                        definitions.add((ExtendedPropertyDefinition) definition);
                    }
                }
            } catch (javax.jcr.RepositoryException e) {
                // A RepositoryException from the lookup becomes a configuration error naming the
                // entry.
                throw new ESNotConfiguredException("Unknown node type in " + entry);
            }
        }
        return definitions;
    }

    /** Analyzer per language code, from language.&lt;code&gt;.analyzer keys. */
    public Map<String, String> getLanguageAnalyzers() throws ESNotConfiguredException {
        // Called only so an unconfigured module throws; the returned value is not used.
        getRequired("workspacesToIndex");
        Map<String, String> analyzers = new HashMap<>();
        properties.keySet().stream().filter(k -> k.startsWith("language.") && k.endsWith(".analyzer"))
                .forEach(k -> analyzers.put(StringUtils.substringBetween(k, "language.", ".analyzer"), get(k, null)));
        return analyzers;
    }

    public String getLanguageAnalyzer(String language) throws ESNotConfiguredException {
        // Builds the whole map again on each call.
        return getLanguageAnalyzers().get(language);
    }

    public String getLanguageStemmer(String language) throws ESNotConfiguredException {
        getRequired("workspacesToIndex");
        return get("language." + language + ".stemmer", null);
    }

    public String getLanguageStopwords(String language) throws ESNotConfiguredException {
        getRequired("workspacesToIndex");
        return get("language." + language + ".stopwords", null);
    }

    /** Characters that end a sentence in that language. */
    public Pattern getLanguagePunctuation(String language) throws ESNotConfiguredException {
        getRequired("workspacesToIndex");
        // Falls back from language.<code>.punctuation to language.punctuation, then to "[.!?]";
        // compiled on each call, so an invalid expression throws PatternSyntaxException here.
        return Pattern.compile(get("language." + language + ".punctuation", get("language.punctuation", "[.!?]")));
    }

    /** The fields highlighted for that language, comma separated. */
    public String getLanguageHighlightingFields(String language) throws ESNotConfiguredException {
        getRequired("workspacesToIndex");
        // Falls back from the language's own key to highlighter.fields, then to
        // "jgql:content,jgql:content.phrase".
        return get("language." + language + ".highlightingFields", get("highlighter.fields", "jgql:content,jgql:content.phrase"));
    }

    public int getHighlighterFragmentSize() throws ESNotConfiguredException {
        return Integer.parseInt(getRequired("highlighter.fragmentSize"));
    }

    public int getHighlighterFragmentNumber() throws ESNotConfiguredException {
        return Integer.parseInt(getRequired("highlighter.fragmentNumber"));
    }

    public String getHighlighterPreTag() throws ESNotConfiguredException {
        return getRequired("highlighter.preTag");
    }

    public String getHighlighterPostTag() throws ESNotConfiguredException {
        return getRequired("highlighter.postTag");
    }

    /** How long the client waits between two tries of a write while Elasticsearch is away. */
    public WaitStrategy getWaitStrategy() {
        // The multiplier is in milliseconds and the cap in seconds; waits double with each
        // attempt, so 100 gives 200, 400, 800 ms and so on, never more than 60 seconds by default.
        return WaitStrategies.exponentialWait(Long.parseLong(get("retry.waitMultiplierMs", "100")),
                Long.parseLong(get("retry.maximumWaitSeconds", "60")), TimeUnit.SECONDS);
    }
}
