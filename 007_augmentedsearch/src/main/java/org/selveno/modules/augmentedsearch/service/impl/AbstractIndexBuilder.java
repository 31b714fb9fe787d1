/*
 * Turns repository nodes into Elasticsearch update requests and creates the indices those requests
 * target. During indexation, addIndexRequests resolves a write alias per workspace and language.
 * It turns a main resource node into an upserted document, and a sub node, with the nodes it
 * references, into a stored-script update on its enclosing main resource document, filling two
 * request sets. During index creation, createIndices merges a subclass-built mapping with a
 * mapping file, assembles analysis settings from built-in JSON, a settings file, per-language
 * bundle resources and configuration, then creates the index and stores the painless script the
 * sub node updates call by id. Subclasses decide which nodes and property definitions count, and
 * injected services supply the client, configuration and the set of writable indices.
 */
package org.selveno.modules.augmentedsearch.service.impl;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.admin.cluster.storedscripts.PutStoredScriptRequest;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.indexer.generator.JSONNodeGenerator;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.service.IndexBuilder;
import org.selveno.modules.augmentedsearch.service.IndexInfo;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.utils.LanguageCodeConverters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every setter and setBundleContext must be called before use, because indexation reads esService,
 * index creation reads esClientService, esConfig and esSettingsService, and bundled resources are
 * loaded through bundleContext.
 */
public abstract class AbstractIndexBuilder implements IndexBuilder, BundleContextAware {


    private static final Logger logger = LoggerFactory.getLogger(AbstractIndexBuilder.class);

    /**
     * Runs the write callback of createIndices against the cluster.
     */
    private ESClientService esClientService;
    protected ESSettingsService esSettingsService;
    /**
     * Holds the mapping and settings file locations, their merge strategies and the per-language
     * analyzer, stemmer and stop word values; reached through getEsConfig by the locale helpers.
     */
    private ESConfig esConfig;
    /**
     * Supplies the set of writable index names that gates addIndexRequests and the
     * retry-on-conflict count used on every update request.
     */
    private ESService esService;

    /**
     * Used here to load the JSON configuration resources packaged in this bundle.
     */
    protected BundleContext bundleContext;

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /* ===================================================================================
    Implementation of ES Index Builder interface
    ===================================================================================== */

    /**
     * Compute if this content should be indexed or not
     *
     * @param node        node to check
     * @param asReference true if the node is checked as a referenced node, in which case system site nodes are not rejected
     */
    @Override
    public boolean isNodeAccepted(final JCRNodeWrapper node, final boolean asReference) throws ESNotConfiguredException {
        // Filters in three steps: anything outside /sites/ is rejected, the system site is
        // rejected unless the node is checked as a reference, and what remains is decided by the
        // subclass's isNodeAccepted(node).
        try {
            final String path = node.getPath();

            if (!path.startsWith("/sites/")) {
                return false;
            }

            // Reference lookups pass asReference true, so a system site node pointed to by site
            // content can still be attached to that content's main resource.
            if (!asReference && "systemsite".equals(JCRContentUtils.getSiteKey(path))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Rejected node {} of type {} because it's part of the system site.", path, node.getPrimaryNodeTypeName());
                }
                return false;
            }

            return isNodeAccepted(node);
        } catch (final RepositoryException e) {
            logger.error("Rejected node " + node + " because an error occurred while determining its metadata", e);
            return false;
        }
    }

    @Override
    public boolean isSupportChild() throws ESNotConfiguredException {
        // Child support means at least one sub node type is configured; isNodeAllowed uses this to
        // skip the sub node branch entirely.
        return !getIndexedSubNodeTypes().isEmpty();
    }

    /**
     * Adds the requests to index a node to the provided request sets.
     *
     * <ul>
     * <li>a main resource node is indexed as a document, followed by a script update adding it as a sub node of itself</li>
     * <li>a sub node is indexed by updating its main resource document with a script</li>
     * <li>the referenced nodes are added as sub nodes of the main resource, together with the referencer node</li>
     * </ul>
     *
     * @param node node to index
     * @param language language
     * @param workspace workspace
     * @param requests requests collection to which the main resource requests are added
     * @param requestsAfterAdd requests collection to which the sub node requests are added
     * @throws RepositoryException  in case a repository error occurs while extracting metadata or dump of a node
     * @throws ESNotConfiguredException
     */
    @Override
    public void addIndexRequests(final JCRNodeWrapper node, final String language, String workspace,
                                 final Set<UpdateRequest> requests, Set<UpdateRequest> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        // Throws IllegalArgumentException for an empty language before any index check.
        String indexName = getWriteIndexName(workspace, language);

        // If the write alias is not currently listed as writable, no request of any kind is
        // produced for this workspace and language.
        if (!esService.getWriteIndices().contains(indexName)) {
            return;
        }

        // Main resource branch: the node is its own parent main resource, so besides the upserted
        // document it also gets a script update adding its own entry to the nested list; both go
        // into requests.
        if (isNodeAllowed(node, true)) {
            UpdateRequest mainRequest = getMainResourceIndexRequest(node, language, workspace, indexName);
            // A null main request means the JSON conversion produced nothing, and then no script
            // update is added for the node either.
            if (mainRequest != null) {
                requests.add(mainRequest);
                final UpdateRequest subNodeUpdateRequest = getSubNodeIndexRequest(node, language, workspace, node, indexName);
                if (subNodeUpdateRequest != null) {
                    // CREATE or UPDATE in the target index
                    requests.add(subNodeUpdateRequest);
                }
            }
        }

        // This branch is evaluated independently of the first, so a node whose type matches both a
        // main resource type and a sub node type produces requests in both sets.
        if (isNodeAllowed(node, false)) {
            final JCRNodeWrapper mainResourceNode = getMainResourceNode(node);
            // Outside the default workspace the enclosing main resource must be valid for this
            // language; in default, or with no main resource, it proceeds, and
            // getSubNodeIndexRequest then returns null when there is no main resource to update.
            if ("default".equals(workspace) || mainResourceNode == null ||
                    mainResourceNode.checkLanguageValidity(Sets.newHashSet(language))) {
                UpdateRequest subNodeUpdateRequest = getSubNodeIndexRequest(node, language, workspace, mainResourceNode, indexName);
                if (subNodeUpdateRequest != null) {
                    // Kept apart from requests so that these script updates, which modify the main
                    // resource document, can be sent after the main documents have been written.
                    requestsAfterAdd.add(subNodeUpdateRequest);
                }
            }
        }
    }

    @Override
    public boolean acceptProperty(final ExtendedPropertyDefinition propertyDefinition) throws ESNotConfiguredException {
        // Membership is tested on the definition object itself, so the equality of
        // ExtendedPropertyDefinition decides the result.
        return getAcceptedMappedNodeTypes().contains(propertyDefinition);
    }

    /**
     * Baseline analysis that buildIndexSettings starts from: a word_delimited analyzer (standard
     * tokenizer, then word_delimiter and lowercase) and a path_hierarchy analyzer splitting on
     * '/'. It holds no filter or tokenizer section, so the language steps there need a settings
     * file that supplies them.
     */
    protected JSONObject configureIndexSettings() throws JSONException {

        return new JSONObject("{\n" +
                "    \"analysis\": {\n" +
                "      \"analyzer\": {\n" +
                "        \"word_delimited\": {\n" +
                "          \"type\": \"custom\",\n" +
                "          \"tokenizer\": \"standard\",\n" +
                "          \"filter\": [\n" +
                "            \"word_delimiter\",\n" +
                "            \"lowercase\"\n" +
                "          ]\n" +
                "        },\n" +

                "        \"path_hierarchy\": {\n" +
                "          \"type\": \"custom\",\n" +
                "          \"tokenizer\": \"path_hierarchy\",\n" +
                "          \"delimiter\": \"/\"\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "}");
    }

    /**
     * Get the node should be indexed as main resource
     *
     * @param node node to analyze
     * @return main resource node
     */
    @Override
    public JCRNodeWrapper getMainResourceNode(final JCRNodeWrapper node) throws ESNotConfiguredException {
        // Types are tried in the order getIndexedMainResourceNodeTypes returns them, and the first
        // type with any matching ancestor wins; with types [A, B], a node under a B parent inside
        // an A grandparent returns the A grandparent.
        for (final String indexedMainResourceTypes : getIndexedMainResourceNodeTypes()) {
            final JCRNodeWrapper parentMainResource = JCRContentUtils.getParentOfType(node, indexedMainResourceTypes);
            if (parentMainResource != null) {
                return parentMainResource;
            }
        }

        // Null means the node sits under no indexed main resource; sub node requests are then not
        // built.
        return null;
    }

    @Override
    public JSONObject mergeMapping(JSONObject mapping, ESConstants.IndexType indexType) {
        JSONObject settings;

        final String mappingFileLocation;
        final ESConfig.MergeStrategy mergeStrategy;
        switch (indexType) {
            case FILE:
                mappingFileLocation = esConfig.getFileMappingFileLocation();
                mergeStrategy = esConfig.getFileMappingMergeStrategy();
                break;
            case CONTENT:
            default:
                mappingFileLocation = esConfig.getContentMappingFileLocation();
                mergeStrategy = esConfig.getContentMappingMergeStrategy();
                break;
        }

        // A missing file falls back to the bundled mapping.json; a read or parse error retries
        // that bundled file, and if it also fails settings stays null and the given mapping is
        // returned unchanged.
        final File f = new File(mappingFileLocation);
        try {
            if (!f.exists()) {
                // The bundled lookup returns null when the resource is not packaged, which also
                // leaves the mapping untouched.
                settings = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.MAPPING, null);
            } else {
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f))) {
                    settings = new JSONObject(IOUtils.toString(reader));
                }
            }
        } catch (JSONException | IOException ex) {
            logger.error("Retrieval of mappings file failed, will use original mapping: {}", ex.getMessage(), ex);
            try {
                settings = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.MAPPING, null);
            } catch (JSONException | IOException ex2) {
                logger.error("Failed to retrieve default mappings file will fallback to original mapping: {}", ex2.getMessage(), ex2);
                settings = null;
            }
        }

        if (settings != null) {
            try {
                // OVERRIDE discards the generated mapping and uses the file as is; every other
                // strategy combines both through Utils.mergeJSONObjects, with the file content as
                // second argument.
                switch (mergeStrategy) {
                    case OVERRIDE:
                        mapping = settings;
                        break;
                    default:
                        mapping = Utils.mergeJSONObjects(mapping, settings);
                }
            } catch (JSONException e) {
                logger.error("Failed to load ES mappings, will use original mapping: {}", e.getMessage(), e);
            }
        }

        return mapping;
    }

    /**
     * MAPPING ignores the language; SETTINGS with a null language gives settings.json, otherwise
     * settings_<language>.json, e.g. language fr gives META-INF/configurations/settings_fr.json.
     * An absent resource yields null rather than an exception.
     */
    private JSONObject getESIndexConfigurationFromResources(ESConstants.ESConfigurationType configType, String language) throws JSONException, IOException {
        final String resourcePath;
        switch (configType) {
            case MAPPING:
                resourcePath = "META-INF/configurations/mapping.json";
                break;
            case SETTINGS:
            default:
                resourcePath = language == null ? "META-INF/configurations/settings.json" : ("META-INF/configurations/settings_" + language + ".json");
                break;
        }
        URL configResourceURL = bundleContext.getBundle().getResource(resourcePath);
        if (configResourceURL == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(configResourceURL.openStream())) {
            return new JSONObject(IOUtils.toString(reader));
        }
    }

    /* ===================================================================================
    Request building methods
    ===================================================================================== */

    protected UpdateRequest getSubNodeIndexRequest(final JCRNodeWrapper node, final String language,
                                                   final String workspace,
                                                   final JCRNodeWrapper parentMainResource, String writeIndexName) throws RepositoryException, ESNotConfiguredException {

        // Without a main resource there is no document to update, so null is returned; otherwise
        // one scripted update keyed by the main resource identifier is built.
        if (parentMainResource != null) {
            try {
                // The node's own entry comes first, followed by one entry per accepted referenced
                // node.
                final List<Map<String, Object>> subNodesToIndex = new ArrayList<>();

                // false asks for the sub node form of the JSON, whereas the main resource request
                // passes true.
                final Map<String, Object> nodeJSON = JSONNodeGenerator.convert(node, language, workspace, false, this);
                if (nodeJSON != null) {
                    subNodesToIndex.add(nodeJSON);
                }

                // also, the references from this node are added to the main resource (see jgql:referencer)
                for (final JCRNodeWrapper referenceNode : getReferencedNodes(node)) {
                    final Map<String, Object> referenceNodeJSON = JSONNodeGenerator.convert(referenceNode, language, workspace, false, this);
                    // Reference entries are dropped when the referencing node itself produced no
                    // JSON; otherwise each records the referencer's identifier, parent path and
                    // ACL so it stays tied to the node that brought it in.
                    if (referenceNodeJSON != null && nodeJSON != null) {
                        referenceNodeJSON.put("jgql:referencer", node.getIdentifier());
                        referenceNodeJSON.put("jgql:referencerParentPath", nodeJSON.get("jgql:parentPath"));
                        referenceNodeJSON.put("jgql:aclRef", nodeJSON.get("jgql:acl"));
                        subNodesToIndex.add(referenceNodeJSON);
                    }
                }

                // Create the update script
                Map<String, Object> params = new HashMap<>();
                // These two keys are the contract with the painless source from
                // esSettingsService.getUpdateScript(); renaming either here requires the same
                // change in that script.
                params.put("nested_node_id_to_remove", node.getIdentifier());
                params.put("nested_nodes_to_add", subNodesToIndex);
                // "updateSelvenoNode" must match the stored script id registered in createIndices.
                // For a stored script the language is left null, because it was fixed when the
                // script was stored.
                Script updateScript = new Script(ScriptType.STORED, null, "updateSelvenoNode", params);

                // The timeout is 60000 ms, i.e. 60 seconds, and version conflicts from concurrent
                // script updates on the same main resource document are retried
                // esService.getRetryOnConflict() times.
                return new UpdateRequest()
                        .index(writeIndexName)
                        .id(parentMainResource.getIdentifier())
                        .script(updateScript)
                        .retryOnConflict(esService.getRetryOnConflict())
                        .timeout(new TimeValue(60000));
            } catch (Throwable t) {
                logger.error("Cannot create indexation request for " + node.getPath()
                        + ", content will not be indexed but indexation will continue", t);
                return null;
            }
        }

        return null;
    }

    private UpdateRequest getMainResourceIndexRequest(final JCRNodeWrapper node, final String language,
                                                      final String workspace, String writeIndexName) throws RepositoryException {
        // true asks for the main resource form of the JSON; a null result means nothing is indexed
        // for this node.
        Map<String, Object> mainResourceJSON = JSONNodeGenerator.convert(node, language, workspace, true, this);

        if (mainResourceJSON != null) {
            // doc and upsert carry the same JSON: an existing document is partially updated with
            // these fields and a missing one is created from them, so first and repeated indexing
            // use the same request.
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject(mainResourceJSON);
            return new UpdateRequest()
                    .index(writeIndexName)
                    .id(node.getIdentifier())
                    .doc(jsonObject.toJSONString(), XContentType.JSON)
                    .upsert(jsonObject.toJSONString(), XContentType.JSON)
                    .retryOnConflict(esService.getRetryOnConflict())
                    .timeout(new TimeValue(60000));
        }

        return null;
    }

    /**
     * Collects targets of reference and weak reference properties whose definition has a non-zero
     * index setting and whose name is not listed as unsupported. Multi-valued properties add one
     * entry per value, and duplicate targets are kept.
     */
    private List<JCRNodeWrapper> getReferencedNodes(final JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        try {
            final List<JCRNodeWrapper> referenceNodes = new ArrayList<>();
            for (PropertyIterator properties = node.getProperties(); properties.hasNext(); ) {
                JCRPropertyWrapper property = (JCRPropertyWrapper) properties.nextProperty();
                ExtendedPropertyDefinition definition = (ExtendedPropertyDefinition) property.getDefinition();
                if (definition.getIndex() != 0 && (property.getType() == PropertyType.REFERENCE || property.getType() == PropertyType.WEAKREFERENCE) && acceptReference(definition)) {
                    if (property.isMultiple()) {
                        for (JCRValueWrapper value : property.getValues()) {
                            addReferencedNodeToList(referenceNodes, value);
                        }
                    } else {
                        JCRValueWrapper value = property.getValue();
                        addReferencedNodeToList(referenceNodes, value);
                    }
                }
            }
            return referenceNodes;
        } catch (RuntimeException e) {
            return Utils.unwrapRepositoryException(e);
        }
    }

    /**
     * A reference whose target no longer exists raises ItemNotFoundException and is skipped; other
     * targets must pass isNodeAccepted with asReference true, so system site targets are allowed.
     */
    private void addReferencedNodeToList(List<JCRNodeWrapper> referenceNodes, JCRValueWrapper referencePropertyValue) throws RepositoryException, ESNotConfiguredException {
        JCRNodeWrapper referenceNode;
        try {
            referenceNode = referencePropertyValue.getNode();
        } catch (ItemNotFoundException e) {
            // reference is invalid
            return;
        }
        if (referenceNode != null && isNodeAccepted(referenceNode, true)) {
            referenceNodes.add(referenceNode);
        }
    }

    /**
     * For sub nodes, returns false at once when no sub node types are configured; otherwise true
     * as soon as isNodeType matches one configured type, which in JCR also matches subtypes.
     */
    private boolean isNodeAllowed(final JCRNodeWrapper node, boolean mainResource) throws ESNotConfiguredException {
        if (!mainResource && !isSupportChild()) {
            return false;
        }
        try {
            for (final String mrType : mainResource ? getIndexedMainResourceNodeTypes() : getIndexedSubNodeTypes()) {
                if (node.isNodeType(mrType)) {
                    return true;
                }
            }
        } catch (RepositoryException e) {
            // The node is then treated as not allowed, so that branch of addIndexRequests produces
            // no request for it.
            logger.warn("Unable to check if node is a main resource or not, skip indexation : "+e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * The result must match an entry of esService.getWriteIndices() for indexation to go ahead.
     */
    private String getWriteIndexName(String workspaceName, String language) {
        if (StringUtils.isEmpty(language)) throw new IllegalArgumentException("Empty language");
        return IndexInfo.getWriteAlias(getIndicesPrefix(), workspaceName, language);
    }


    /* ===================================================================================
    Methods called during indices creation
    ===================================================================================== */

    @Override
    public void createIndices(final Map<String, IndexInfo> indicesToCreate, final boolean withAliases) throws ESNotConnectedException, ESNotConfiguredException {
        // An empty map sends nothing to the cluster.
        if (indicesToCreate.isEmpty()) {
            return;
        }

        // All entries run in one write callback; an already existing index is only logged and the
        // loop continues, while any other checked failure is wrapped and stops the remaining
        // entries.
        esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Object>() {
            @Override
            protected Object doInES(RestHighLevelClient client) {
                for (final Map.Entry<String, IndexInfo> entry : indicesToCreate.entrySet()) {
                    try {

                        IndexInfo indexInfo = entry.getValue();
                        ESConstants.IndexType indexType;
                        // The index type comes from the base name: a name containing the FILE type
                        // wrapped in double underscores gets the file mapping and settings, and
                        // every other name gets the content ones.
                        if (indexInfo.getBaseName().contains("__"+ESConstants.IndexType.FILE.getType()+"__")) {
                            indexType = ESConstants.IndexType.FILE;
                        } else {
                            indexType = ESConstants.IndexType.CONTENT;
                        }

                        // The mapping comes from the subclass hook, once per index to create.
                        JSONObject mapping = createMapping(indexType);
                        createIndex(entry.getKey(), indexInfo, mapping, client, withAliases, indexType, esSettingsService.getElasticsearchConnectionInstalledPlugins());

                        // store the painless update script used for sub node indexation
                        XContentBuilder xContentBuilder = XContentFactory.jsonBuilder();
                        xContentBuilder.startObject();
                        xContentBuilder.startObject("script");
                        xContentBuilder.field("lang", "painless");
                        xContentBuilder.field("source", esSettingsService.getUpdateScript());
                        xContentBuilder.endObject();
                        xContentBuilder.endObject();

                        PutStoredScriptRequest storedScriptRequest = new PutStoredScriptRequest();
                        storedScriptRequest.id("updateSelvenoNode");
                        storedScriptRequest.content(BytesReference.bytes(xContentBuilder), XContentType.JSON);

                        client.putScript(storedScriptRequest, RequestOptions.DEFAULT);
                    } catch (final ResourceAlreadyExistsException e) {
                        logger.warn("Index {} already exists!", e.getIndex(), e);
                    } catch (final ESNotConfiguredException e) {
                        throw new SelvenoRuntimeException(e);
                    } catch (JSONException e) {
                        logger.error("Failed to parse json file: {}", e.getMessage(), e);
                        throw new SelvenoRuntimeException(e);
                    } catch (IOException e) {
                        logger.error("Failed to read json file: {}", e.getMessage(), e);
                        throw new SelvenoRuntimeException(e);
                    } catch (ESNotConnectedException e) {
                        throw new SelvenoRuntimeException(e);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Subclasses build the base mapping for the given index type; createIndices calls it once per
     * index to create.
     */
    protected abstract JSONObject createMapping(ESConstants.IndexType indexType);

    private void createIndex(String name, IndexInfo index, JSONObject mapping, RestHighLevelClient client, boolean createAliases, ESConstants.IndexType indexType, List<String> installedPlugins) throws ESNotConfiguredException,
            IOException, JSONException {
        // The index is created under the map key, while the optional read and write aliases come
        // from IndexInfo; mapping, aliases and settings go into one create call.
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(name);
        if (createAliases) {
            createIndexRequest.alias(new Alias(index.getReadAlias()));
            createIndexRequest.alias(new Alias(index.getWriteAlias()));
        }
        createIndexRequest.mapping(mapping.toString(), XContentType.JSON);
        String source = buildIndexSettings(index, indexType, installedPlugins);
        try {
            // The settings string from buildIndexSettings is parsed with json-simple and
            // reserialized as the request body.
            org.json.simple.JSONObject settings = (org.json.simple.JSONObject)(new JSONParser().parse(source));
            createIndexRequest.settings(settings.toJSONString(), XContentType.JSON);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        client.indices().create(createIndexRequest, RequestOptions.DEFAULT);
    }

    protected String buildIndexSettings(final IndexInfo index, ESConstants.IndexType indexType, List<String> installedPlugins) throws ESNotConfiguredException,
            IOException, JSONException {
        // Layers applied in order: the built-in baseline, then a settings file (or the bundled
        // settings.json when the configured file is absent) by override or merge, then
        // language-specific changes to the analysis section.
        JSONObject settings = configureIndexSettings();
        JSONObject fileSettings = null;
        JSONObject languageSettings = null;
        logger.info("Creating index settings with plugins {}", installedPlugins);

        final String settingsFileLocation;
        final ESConfig.MergeStrategy mergeStrategy;
        switch (indexType) {
            case FILE:
                settingsFileLocation = esConfig.getFileSettingsFileLocation();
                mergeStrategy = esConfig.getFileSettingsMergeStrategy();
                break;
            case CONTENT:
            default:
                settingsFileLocation = esConfig.getContentSettingsFileLocation();
                mergeStrategy = esConfig.getContentSettingsMergeStrategy();
                break;
        }

        final File f = new File(settingsFileLocation);
        try {
            // If reading fails, the bundled generic settings.json is tried; if that fails too,
            // fileSettings may stay null and only the baseline is used.
            if (!f.exists()) {
                fileSettings = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.SETTINGS, null);
            } else {
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f))) {
                    fileSettings = new JSONObject(IOUtils.toString(reader));
                }
            }
            languageSettings = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.SETTINGS, index.getLanguage());
        } catch (IOException | JSONException ex) {
            logger.error("Failed to load ES settings configuration due to {}", ex.getMessage(), ex);
            try {
                fileSettings = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.SETTINGS, null);
            } catch (JSONException | IOException ex2) {
                logger.error("Failed to retrieve default settings file will fallback to original settings: {}", ex2.getMessage(), ex2);
            }
        }

        try {
            // Whether languageSettings ends up non-null decides which branch below configures the
            // i18n analysis; a missing resource gives null and falls through to configuration
            // values.
            languageSettings = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.SETTINGS, index.getLanguage());
            if (languageSettings != null) {
                logger.info("found specific settings for language {}:\n{}", index.getLanguage(), languageSettings);
            }
        } catch (IOException | JSONException ex) {
            logger.info("No specific settings found for language {}", index.getLanguage(), ex);
        }

        if (fileSettings != null) {
            try {
                // OVERRIDE replaces the baseline entirely, so the file must then define every
                // analyzer, filter and tokenizer the later steps read.
                switch (mergeStrategy) {
                    case OVERRIDE:
                        settings = fileSettings;
                        break;
                    default:
                        settings = Utils.mergeJSONObjects(settings, fileSettings);
                }
            } catch (JSONException ex) {
                logger.error("Merging of settings failed, will use original mapping: {}", ex.getMessage(), ex);
            }
        }

        // The language resource is used only when its requires value names an installed plugin;
        // getString throws JSONException when requires is absent, so each language resource must
        // carry it.
        if (languageSettings != null && installedPlugins.contains(languageSettings.getString("requires"))) {
            // From here on, analysis.filter must exist and hold i18n-stop-words-filter and
            // i18n-stem-filter; they come from the settings file, and a missing key throws
            // JSONException out of this method.
            JSONObject filters = settings.getJSONObject("analysis").getJSONObject("filter");
            if (languageSettings.has("stopwords")) {
                JSONObject stopwords = languageSettings.getJSONObject("stopwords");
                // The inline stopwords list is removed and the filter takes the type named in the
                // resource's stopwords object.
                filters.getJSONObject("i18n-stop-words-filter").remove("stopwords");
                filters.getJSONObject("i18n-stop-words-filter").put("type", stopwords.getString("type"));
            }

            if (languageSettings.has("analyzer")) {
                final String analyzer = languageSettings.getString("analyzer");
                JSONObject analyzerObj = settings.getJSONObject("analysis").getJSONObject("analyzer");

                // The i18n analyzer becomes one built on the named analyzer type, e.g. analyzer
                // french gives {"type": "french"}, replacing any i18n entry from the file.
                JSONObject i18n = new JSONObject("{\"type\": \"" + analyzer + "\"}");
                analyzerObj.put("i18n", i18n);
            }

            if (languageSettings.has("stemmer")) {
                final String stemmer = languageSettings.getString("stemmer");
                // Setting type and removing name switches the stem filter from a named stemmer to
                // the filter type the resource gives.
                filters.getJSONObject("i18n-stem-filter").put("type", stemmer);
                filters.getJSONObject("i18n-stem-filter").remove("name");
            }

            if (languageSettings.has("tokenizer")) {
                JSONObject tokenizers = settings.getJSONObject("analysis").getJSONObject("tokenizer");
                // The key is <language>_tokenizer, e.g. language de gives de_tokenizer; only a
                // tokenizer under exactly that key is copied into analysis.tokenizer, which must
                // exist, and text_base and text_stem are pointed at it when present.
                String languageTokenizer = MessageFormat.format("{0}_tokenizer", index.getLanguage());
                if (languageSettings.getJSONObject("tokenizer").has(languageTokenizer)) {
                    tokenizers.put(languageTokenizer, languageSettings.getJSONObject("tokenizer").getJSONObject(languageTokenizer));
                    JSONObject analyzers = settings.getJSONObject("analysis").getJSONObject("analyzer");
                    if (analyzers.has("text_base")) {
                        analyzers.getJSONObject("text_base").put("tokenizer", languageTokenizer);
                    }
                    if (analyzers.has("text_stem")) {
                        analyzers.getJSONObject("text_stem").put("tokenizer", languageTokenizer);
                    }
                }
            }

        } else {
            // Analyzer defaults to standard and stemmer to english when the configuration has no
            // value for the locale's language.
            final String analyzer = getI18nAnalyzerForLocale(index.getLanguage());
            final String stemmer = getI18nStemmerForLocale(index.getLanguage());
            if (StringUtils.isNotEmpty(analyzer)) {
                JSONObject analyzerObj = settings.getJSONObject("analysis").getJSONObject("analyzer");
                JSONObject i18n = new JSONObject("{\"type\": \"" + analyzer + "\"}");
                analyzerObj.put("i18n", i18n);
            }
            JSONObject filters = settings.getJSONObject("analysis").getJSONObject("filter");
            // A filter: prefix names a token filter type instead of a stemmer name: filter:xyz
            // sets type xyz and drops name, while a plain english only sets name to english.
            if (stemmer.startsWith("filter:")) {
                filters.getJSONObject("i18n-stem-filter").put("type", StringUtils.substringAfterLast(stemmer, "filter:"));
                filters.getJSONObject("i18n-stem-filter").remove("name");
            } else {
                filters.getJSONObject("i18n-stem-filter").put("name", stemmer);
            }

            // The elision filter name follows the analyzer, e.g. french_elision for french or
            // standard_elision for the default; it is inserted only if the filter section already
            // defines it.
            String elisionFilter = MessageFormat.format("{0}_elision", analyzer);
            if (filters.has(elisionFilter)) {
                JSONObject analyzers = settings.getJSONObject("analysis").getJSONObject("analyzer");
                if (analyzers.has("text_base")) {
                    addElisionFilterToAnalyzer(elisionFilter, analyzers, "text_base");
                }
                if (analyzers.has("text_stem")) {
                    addElisionFilterToAnalyzer(elisionFilter, analyzers, "text_stem");
                }
            }
        }

        return settings.toString();
    }

    /**
     * Rebuilds the filter array, inserting the elision filter right after each lowercase entry;
     * e.g. [standard, lowercase, stop] becomes [standard, lowercase, french_elision, stop]. An
     * array without lowercase is left as it was.
     */
    private void addElisionFilterToAnalyzer(String elisionFilter, JSONObject analyzers, String analyzerName) throws JSONException {
        JSONArray jsonArray = analyzers.getJSONObject(analyzerName).getJSONArray("filter");
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            String filter = jsonArray.getString(i);
            newArray.put(filter);
            if (filter.equals("lowercase")) {
                newArray.put(elisionFilter);
            }
        }
        analyzers.getJSONObject(analyzerName).put("filter", newArray);
    }

    protected String getI18nAnalyzerForLocale(final String localeString) throws ESNotConfiguredException {
        // Only the language part of the converted Locale is looked up, so the country part of the
        // locale string plays no role.
        return StringUtils.defaultIfEmpty(getEsConfig().getLanguageAnalyzer(LanguageCodeConverters.languageCodeToLocale(localeString).getLanguage()), "standard");
    }

    protected String getI18nStemmerForLocale(final String localeString) throws ESNotConfiguredException {
        return StringUtils.defaultIfEmpty(getEsConfig().getLanguageStemmer(LanguageCodeConverters.languageCodeToLocale(localeString).getLanguage()), "english");
    }

    protected String getI18nStopwordsForLocale(final String localeString) throws ESNotConfiguredException {
        // An empty or missing configured value yields null, so callers must handle the absence of
        // a stop word setting.
        return StringUtils.defaultIfEmpty(getEsConfig().getLanguageStopwords(LanguageCodeConverters.languageCodeToLocale(localeString).getLanguage()), null);
    }

    /**
     * Allow references mapping to be excluded, based on the list of unsupported reference property names.
     *
     * @param definition definition to analyze
     * @return true if it's accepted
     */
    private boolean acceptReference(final ExtendedPropertyDefinition definition) {
        // Matching is on the property's own name, so targets of listed properties are never pulled
        // in as sub nodes of the referencing node's main resource.
        return !ESConstants.UNSUPPORTED_REFERENCE_PROPERTY_NAMES.contains(definition.getName());
    }

    /* ===================================================================================
    Abstract methods, some methods depend on the overall indexation mechanism
    ===================================================================================== */

    abstract boolean isNodeAccepted(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException;

    /**
     * This hook and isNodeAccepted(node) are package-private, so subclasses must live in this
     * package; acceptProperty tests membership in the set returned here.
     */
    abstract Set<ExtendedPropertyDefinition> getAcceptedMappedNodeTypes() throws ESNotConfiguredException;

    /* ===================================================================================
    Getters and setters
    ===================================================================================== */
    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    public void setEsSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }

    public void setEsService(ESService esService) {
        this.esService = esService;
    }

    protected ESConfig getEsConfig() {
        return esConfig;
    }

    /**
     * mergeMapping, buildIndexSettings and the locale helpers read this at call time, so it must
     * be set before any index is created.
     */
    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }
}
