/*
 * Decides which repository nodes under /sites/ go into the search engine, turns them into write
 * requests, and creates the indices those requests are written to. addIndexRequests sends a node
 * down one of two paths, or both. A main resource becomes a whole-document upsert keyed by
 * identifier plus workspace name. A sub node becomes a stored-script update of its enclosing main
 * resource, carrying its own JSON and any accepted referenced nodes. Index creation starts from
 * built-in analysis settings and merges in settings and mappings from an optional configuration
 * service or from bundle resources. It then adjusts the analyzer, stemmer, stopword and tokenizer
 * entries for the index language and uploads the update script. The injected ESConfig, ESService,
 * ESClientService, ESSettingsService and bundle context are shared by all of these paths and must
 * be set before any method that reads them.
 */
package org.selveno.modules.augmentedsearch.service.impl;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.storedscripts.PutStoredScriptRequest;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.delete.DeleteRequest;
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
import org.selveno.modules.augmentedsearch.indexer.generator.JSONMappingGenerator;
import org.selveno.modules.augmentedsearch.indexer.generator.JSONNodeGenerator;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.service.IndexBuilder;
import org.selveno.modules.augmentedsearch.service.IndexInfo;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESConfigService;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.decorator.JCRFileContent;
import org.selveno.services.content.decorator.JCRFileNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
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
 * Builds the content and file indices: index creation with mappings and settings, and the index requests for main
 * resources and their sub nodes, which are transformed into JSON before being indexed.
 */
public class ContentIndexBuilder implements IndexBuilder, BundleContextAware {

    /**
     * Keys into the analysis settings JSON: ANALYSIS, FILTER, ANALYZER and TOKENIZER name the
     * nested objects that the settings update methods look up. SETTINGS and MAPPING select the
     * configuration kind in getJSONFromService.
     */
    public static final String ANALYSIS = "analysis";
    public static final String I18N_STEM_FILTER = "i18n-stem-filter";
    public static final String STOPWORDS = "stopwords";
    public static final String ANALYZER = "analyzer";
    public static final String FILTER = "filter";
    public static final String TOKENIZER = "tokenizer";
    public static final String TEXT_BASE = "text_base";
    public static final String TEXT_STEM = "text_stem";
    public static final String SETTINGS = "settings";
    public static final String MAPPING = "mapping";
    private static final Logger logger = LoggerFactory.getLogger(ContentIndexBuilder.class);
    protected ESSettingsService esSettingsService;
    /**
     * Read through getEsConfig for the indexed types, mapped properties, language analyzers and
     * index prefix, while fileExtensionIsAccepted reads the field directly.
     */
    protected ESConfig esConfig;
    protected BundleContext bundleContext;
    /**
     * Runs the index creation callback against the cluster.
     */
    private ESClientService esClientService;
    /**
     * Decides per node whether indexation is skipped, lists the current write indices and supplies
     * the conflict retry count used on every update request.
     */
    private ESService esService;

    /**
     * Node type names filled by setSkippedSubTypesInMainResourceTypes; until that setter runs the
     * set is empty, so isSkippedSubTypeInMainResourceTypes answers false for every type.
     */
    private Set<String> skippedSubTypesInMainResourceTypes = Collections.emptySet();

    /**
     * @param bundleContext the Bundle Context will be injected
     */
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }


    /**
     * Only paths starting with /sites/ qualify. A node of the system site is rejected when indexed
     * directly but may be accepted when reached as a reference, after which the type-based
     * overload decides. A repository error while reading the path or site key rejects the node
     * instead of propagating.
     */
    @Override
    public boolean isNodeAccepted(JCRNodeWrapper node, boolean asReference) throws ESNotConfiguredException {
        try {
            String path = node.getPath();
            if (!path.startsWith("/sites/")) {
                return false;
            }
            if (!asReference && "systemsite".equals(JCRContentUtils.getSiteKey(path))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Rejected node {} of type {} because it's part of the system site.", path,
                            node.getPrimaryNodeTypeName());
                }
                return false;
            }
            return isNodeAccepted(node);
        } catch (RepositoryException e) {
            logger.error("Rejected node {} because an error occurred while determining its metadata", node, e);
            return false;
        }
    }

    /**
     * Sub node indexing is on only when at least one sub node type is configured; isNodeAllowed
     * checks this before it tests sub node types.
     */
    @Override
    public boolean isSupportChild() throws ESNotConfiguredException {
        return !getIndexedSubNodeTypes().isEmpty();
    }

    /**
     * File nodes get jgql:fileName copied from jgql:systemName, which must already be in the map.
     * Extracted text is appended to jgql:all, and jgql:contentLength is set, only when the text is
     * non-empty. The MIME type falls back to application/octet-stream when the content has none; a
     * file with no content gets no MIME type at all, and every non-file node is tagged text/html.
     */
    @Override
    public void populateCustomNodeProperties(JCRNodeWrapper node, Map<String, Object> nodeRepresentation, boolean isMainResource) throws JSONException, RepositoryException {
        if (node.isFile()) {
            nodeRepresentation.put("jgql:fileName", nodeRepresentation.get("jgql:systemName"));
            // The cast relies on nodes that answer isFile being JCRFileNode instances; any other
            // node throws ClassCastException here.
            JCRFileNode fileNode = (JCRFileNode) node;
            JCRFileContent fileContent = fileNode.getFileContent();
            if (fileContent != null) {
                String extractedText = fileContent.getExtractedText();
                if (StringUtils.isNotEmpty(extractedText)) {
                    nodeRepresentation.put("jgql:contentLength", fileContent.getContentLength());
                    addExtractedTextToAll(extractedText, nodeRepresentation);
                }
                if (StringUtils.isNotEmpty(fileContent.getContentType())) {
                    nodeRepresentation.put("jgql:mimeType", fileContent.getContentType());
                } else {
                    nodeRepresentation.put("jgql:mimeType", "application/octet-stream");
                }
            }
        } else {
            nodeRepresentation.put("jgql:mimeType", "text/html");
        }
    }

    /**
     * StringUtils.split treats each character of ", " as a separator and drops empty tokens, so
     * "jnt:a, jnt:b" and "jnt:a,jnt:b" both yield jnt:a and jnt:b. A null argument leaves an empty
     * set, and each call replaces the previous set rather than adding to it.
     */
    public void setSkippedSubTypesInMainResourceTypes(String skippedSubTypesInMainResourceTypes) {
        this.skippedSubTypesInMainResourceTypes = new HashSet<>();
        if (skippedSubTypesInMainResourceTypes != null) {
            String[] nodeTypes = StringUtils.split(skippedSubTypesInMainResourceTypes, ", ");
            if (nodeTypes != null) {
                Collections.addAll(this.skippedSubTypesInMainResourceTypes, nodeTypes);
            }
        }
    }

    /**
     * Matching goes through isNodeType, so a subtype of a listed type also counts; an empty set
     * gives false.
     */
    public boolean isSkippedSubTypeInMainResourceTypes(ExtendedNodeType subType) {
        for (String type : skippedSubTypesInMainResourceTypes) {
            if (subType.isNodeType(type)) {
                return true;
            }
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addIndexRequests(JCRNodeWrapper node, String language, String workspace, Set<DocWriteRequest<?>> operationList, Set<DocWriteRequest<?>> operationListAfterAdd) throws RepositoryException, ESNotConfiguredException {

        // Early exit in case the file extension should be not indexed
        if (node.isFile() && !fileExtensionIsAccepted(node)) {
            return;
        }
        // An empty language throws IllegalArgumentException here, before the try block, so that
        // error reaches the caller instead of being logged.
        String index = getWriteIndexName(language);
        // The node is dropped silently when the language's write alias is not among the write
        // indices the service knows.
        if (!esService.getWriteIndices().contains(index)) {
            return;
        }
        // One node can produce both kinds of request when its type is in both configured lists.
        // Main resource requests go into operationList and sub node script updates into
        // operationListAfterAdd, keeping script updates apart from the upserts of the documents
        // they modify. Any failure inside is logged and only this node is skipped.
        try {
            if (isNodeAllowed(node, true) && !esService.skipIndexationForNode(node, null)) {
                addMainResourceRequests(node, language, workspace, operationList, index);
            }
            if (isNodeAllowed(node, false) && !esService.skipIndexationForNode(node, null)) {
                addSubNodeRequests(node, language, workspace, operationListAfterAdd, index);
            }
        } catch (Exception e) {
            logger.warn("Skipping node {} indexation due to {}", node.getPath(), e.getMessage(), e);
        }
    }

    /**
     * In the default workspace a sub node is always processed; in any other workspace its main
     * resource must exist and be valid for the language. Nothing is added when
     * getSubNodeIndexRequest returns null, which happens when there is no usable main resource or
     * the request could not be built.
     */
    private void addSubNodeRequests(JCRNodeWrapper node, String language, String workspace, Set<DocWriteRequest<?>> operationListAfterAdd, String index) throws ESNotConfiguredException, RepositoryException {
        JCRNodeWrapper mainResourceNode = getMainResourceNode(node);

        if ("default".equals(workspace) || (mainResourceNode != null && mainResourceNode.checkLanguageValidity(Sets.newHashSet(language)))) {
            UpdateRequest subNodeUpdateRequest = getSubNodeIndexRequest(node, language, workspace, mainResourceNode, index);
            if (subNodeUpdateRequest != null) {
                operationListAfterAdd.add(subNodeUpdateRequest);
            }
        }
    }

    /**
     * A main resource always yields exactly one request: an upsert when it converts to JSON,
     * otherwise a delete of its document.
     */
    private void addMainResourceRequests(JCRNodeWrapper node, String language, String workspace, Set<DocWriteRequest<?>> operationList, String index) throws RepositoryException {
        operationList.add(getMainResourceIndexRequest(node, language, workspace, index));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptProperty(ExtendedPropertyDefinition property) throws ESNotConfiguredException {
        // A membership test against the configured mapped properties, so the result depends on how
        // ExtendedPropertyDefinition defines equality.
        return getAcceptedMappedNodeTypes().contains(property);
    }

    /**
     * Base analysis settings that every index starts from: a word_delimited analyzer that splits
     * on word boundaries and lowercases, and a path_hierarchy analyzer splitting on /.
     * buildIndexSettings merges the service or file settings over this object.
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
     * Tries the main resource types in their set order and returns the first ancestor found that
     * is not skipped. jnt:file comes after the configured types unless it is configured itself. A
     * repository error from the skip check ends the search with null instead of trying the
     * remaining types.
     */
    @Override
    public JCRNodeWrapper getMainResourceNode(JCRNodeWrapper node) throws ESNotConfiguredException {
        for (String indexedMainResourceTypes : getIndexedMainResourceNodeTypes()) {
            JCRNodeWrapper parentPage = JCRContentUtils.getParentOfType(node, indexedMainResourceTypes);
            try {
                if (parentPage != null && !esService.skipIndexationForNode(parentPage, null)) {
                    return parentPage;
                }
            } catch (RepositoryException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A mapping from the configuration service takes precedence, and the bundle's mapping.json is
     * used only when the service gives none. The chosen object is merged into the generated
     * mapping by Utils.mergeJSONObjects; if the merge fails, the generated mapping is returned
     * unchanged.
     */
    @Override
    public JSONObject getMapping(JSONObject mappingObject, ESConstants.IndexType indexType) {
        JSONObject mappingFromService = getJSONFromService(MAPPING, null);
        JSONObject mappingsFromFile = null;
        try {
            if (mappingFromService == null) {
                mappingsFromFile = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.MAPPING, null);
            } else {
                mappingsFromFile = mappingFromService;
            }
        } catch (JSONException | IOException ex) {
            // On a read or parse failure the bundle resource is tried once more; if that also
            // fails, mappingsFromFile stays null and is passed to the merge as it is.
            logger.error("Retrieval of mappings file failed, will use original mapping: {}", ex.getMessage(), ex);
            try {
                mappingsFromFile = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.MAPPING, null);
            } catch (JSONException | IOException ex2) {
                logger.error("Failed to retrieve default mappings file will fallback to original mapping: {}", ex2.getMessage(), ex2);
            }
        }

        try {
            return Utils.mergeJSONObjects(mappingObject, mappingsFromFile);
        } catch (JSONException e) {
            logger.error("Failed to merge mappings: {}", e.getMessage());
            return mappingObject;
        }
    }

    /**
     * Picks mapping.json, settings.json or settings_<locale>.json from the bundle; for example,
     * SETTINGS with locale fr reads META-INF/configurations/settings_fr.json. Any type other than
     * MAPPING is treated as SETTINGS, and the locale is ignored for MAPPING. Returns null when the
     * bundle has no such resource and throws when it exists but is not valid JSON. bundleContext
     * must be injected first.
     */
    private JSONObject getESIndexConfigurationFromResources(ESConstants.ESConfigurationType configType, String locale) throws JSONException, IOException {
        String resourcePath;
        switch (configType) {
            case MAPPING:
                resourcePath = "META-INF/configurations/mapping.json";
                break;
            case SETTINGS:
            default:
                resourcePath = locale == null ? "META-INF/configurations/settings.json" : "META-INF/configurations/settings_" + locale + ".json";
        }
        URL configResourceURL = bundleContext.getBundle().getResource(resourcePath);
        if (configResourceURL != null) {
            // Read as UTF-8, and the reader is closed by try-with-resources even when parsing
            // throws.
            try (InputStreamReader reader = new InputStreamReader(configResourceURL.openStream(), StandardCharsets.UTF_8)) {
                return new JSONObject(IOUtils.toString(reader));
            }
        }
        return null;
    }

    /**
     * Builds a scripted update of the parent main resource's document rather than a document of
     * its own. The stored script receives the sub node identifier whose nested entry it removes,
     * and the list of entries to add. The list holds the sub node's JSON when conversion succeeds,
     * followed by each accepted referenced node, and may be empty. Returns null when the parent is
     * missing or skipped, or when building the request fails, which is logged.
     */
    protected UpdateRequest getSubNodeIndexRequest(final JCRNodeWrapper node, final String language, final String workspace, final JCRNodeWrapper parentMainResource, String writeIndexName) throws RepositoryException, ESNotConfiguredException {
        if (parentMainResource != null && !esService.skipIndexationForNode(parentMainResource, null)) {
            try {
                List<Map<String, Object>> subNodesToIndex = new ArrayList<>();
                // The false flag converts the node as a sub node; getMainResourceIndexRequest
                // passes true for main resources.
                Map<String, Object> nodeJSON = JSONNodeGenerator.convert(node, language, workspace, false, this);
                if (nodeJSON != null) {
                    subNodesToIndex.add(nodeJSON);
                }

                // add referenced nodes in the update query
                for (JCRNodeWrapper referenceNode : getReferencedNodes(node)) {
                    Map<String, Object> referenceNodeJSON = JSONNodeGenerator.convertReference(referenceNode, language, workspace, this);
                    if (referenceNodeJSON != null) {
                        // A reference is kept only when the sub node itself converted and the
                        // referenced node is not skipped. It then records the referencing node's
                        // identifier, parent path and ACL, which ties the entry to its referencer.
                        if (nodeJSON != null && !esService.skipIndexationForNode(referenceNode, null)) {
                            // update fields in the reference JSON
                            referenceNodeJSON.put("jgql:referencer", node.getIdentifier());
                            referenceNodeJSON.put("jgql:referencerParentPath", nodeJSON.get("jgql:parentPath"));
                            referenceNodeJSON.put("jgql:aclRef", nodeJSON.get("jgql:acl"));
                            subNodesToIndex.add(referenceNodeJSON);
                        }
                    }
                }
                // These two parameter names are what the stored script receives, so they must
                // match the names its source reads.
                Map<String, Object> params = new HashMap<>();
                params.put("nested_node_id_to_remove", node.getIdentifier());
                params.put("nested_nodes_to_add", subNodesToIndex);

                // Refers to the stored script by id with no language, so uploadScript must already
                // have stored a script under this same id during index creation.
                Script updateScript = new Script(
                        ScriptType.STORED, null, "updateSelvenoNode", params);

                // The document id is the parent's identifier, an underscore and the workspace
                // name, the same scheme getMainResourceIndexRequest uses, so the script runs on
                // the main resource document; identifier abc in workspace live gives abc_live.
                // Conflicts are retried as many times as ESService allows, with a 60-second
                // timeout.
                return new UpdateRequest().
                        index(writeIndexName).
                        id(parentMainResource.getIdentifier() + "_" + parentMainResource.getSession().getWorkspace().getName()).
                        script(updateScript).retryOnConflict(esService.getRetryOnConflict()).timeout(new TimeValue(60000));
            } catch (Exception e) {
                logger.error("Cannot create indexation request for {}, content will not be indexed but indexation will continue.", node.getPath(), e);
            }
        }
        return null;
    }

    /**
     * The same JSON serves as both the partial doc and the upsert. An existing document therefore
     * has these fields overwritten while its other fields stay, and a missing document is created
     * from it. When conversion yields null, a delete of the same id is returned instead.
     */
    private DocWriteRequest<?> getMainResourceIndexRequest(JCRNodeWrapper node, String language, String workspace, String writeIndexName) throws RepositoryException {
        Map<String, Object> mainResourceJSON = JSONNodeGenerator.convert(node, language, workspace, true, this);
        if (mainResourceJSON != null) {
            // The json-simple object wraps the map so that toJSONString can serialize it; it is
            // serialized twice, once for the doc and once for the upsert.
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject(mainResourceJSON);
            return new UpdateRequest()
                    .index(writeIndexName)
                    .id(node.getIdentifier() + "_" + node.getSession().getWorkspace().getName())
                    .doc(jsonObject.toJSONString(), XContentType.JSON)
                    .upsert(jsonObject.toJSONString(), XContentType.JSON)
                    .retryOnConflict(esService.getRetryOnConflict()).timeout(new TimeValue(60000));
        } else {
            return new DeleteRequest()
                    .index(writeIndexName)
                    .id(node.getIdentifier() + "_" + node.getSession().getWorkspace().getName())
                    .timeout(new TimeValue(60000));
        }
    }

    /**
     * Collects the accepted nodes referenced by the REFERENCE or WEAKREFERENCE properties of the given node, so that
     * their information is added to the update script.
     */
    private List<JCRNodeWrapper> getReferencedNodes(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        try {
            List<JCRNodeWrapper> referenceNodes = new ArrayList<>();
            for (PropertyIterator properties = node.getProperties(); properties.hasNext(); ) {
                JCRPropertyWrapper property = (JCRPropertyWrapper) properties.nextProperty();
                ExtendedPropertyDefinition definition = (ExtendedPropertyDefinition) property.getDefinition();

                // A property is followed only when its definition's getIndex() is not 0, its type
                // is REFERENCE or WEAKREFERENCE, and its name is not in the unsupported list. Each
                // value of a multi-valued property is added in order, and duplicates are kept.
                if (definition.getIndex() != 0
                        && (property.getType() == PropertyType.REFERENCE || property.getType() == PropertyType.WEAKREFERENCE)
                        && acceptReference(definition)) {

                    if (property.isMultiple()) {
                        for (JCRValueWrapper value : property.getValues()) {
                            addReferencedNodeToList(referenceNodes, value);
                        }
                    } else {
                        addReferencedNodeToList(referenceNodes, property.getValue());
                    }
                }
            }
            return referenceNodes;
        } catch (RuntimeException e) {
            return (List<JCRNodeWrapper>) Utils.unwrapRepositoryException(e);
        }
    }

    /**
     * A dangling reference throws ItemNotFoundException; it is logged at debug level and skipped,
     * so one missing target does not stop the remaining references. Targets are checked as
     * references, which lets system site nodes through the site filter.
     */
    private void addReferencedNodeToList(List<JCRNodeWrapper> referenceNodes, JCRValueWrapper referencePropertyValue) throws RepositoryException, ESNotConfiguredException {
        JCRNodeWrapper referenceNode;
        try {
            referenceNode = referencePropertyValue.getNode();
        } catch (ItemNotFoundException e) {
            if (logger.isDebugEnabled()) logger.debug("Could not find referenced node {}", referencePropertyValue, e);
            return;
        }

        if (referenceNode != null && isNodeAccepted(referenceNode, true)) {
            referenceNodes.add(referenceNode);
        }
    }

    /**
     * Check if a given node is of an indexed main resource type, or of an indexed sub node type, according to the
     * configuration
     */
    private boolean isNodeAllowed(JCRNodeWrapper node, boolean isMainResource) throws ESNotConfiguredException {
        // Main resource types are always checked, while sub node types are checked only when some
        // are configured. Matching uses isNodeType, so inherited types count. A repository error
        // is logged and the node is treated as not allowed.
        if (isMainResource || isSupportChild()) {
            try {
                for (String mainResourceNodeType : isMainResource ? getIndexedMainResourceNodeTypes() : getIndexedSubNodeTypes()) {
                    if (node.isNodeType(mainResourceNodeType)) {
                        return true;
                    }
                }
            } catch (RepositoryException e) {
                logger.warn("Unable to check if node is a main resource or not, skip indexation : {}", e.getMessage());
            }
        }
        return false;
    }

    // Indices ----------------------------------------------------------------

    private String getWriteIndexName(String language) {
        if (StringUtils.isEmpty(language)) {
            throw new IllegalArgumentException("Empty language");
        }
        // The alias is built from the prefix and language by IndexInfo.getWriteAlias, and
        // addIndexRequests compares it with esService.getWriteIndices.
        return IndexInfo.getWriteAlias(getIndicesPrefix(), language);
    }

    // ES -------------------------------------------------------------------

    @Override
    public void createIndices(final Map<String, IndexInfo> indicesToCreate, final boolean createAliases) {
        // An empty map returns before any cluster work is done.
        if (indicesToCreate.isEmpty()) {
            return;
        }
        esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Object>() {
            @Override
            protected Object doInES(RestHighLevelClient remoteClient) {
                // Each key is the concrete index name, and its IndexInfo supplies the aliases,
                // language and base name. For each entry the mapping is generated for its type,
                // the index is created with settings for its language, and the update script is
                // uploaded again. An index that already exists is logged and the loop moves on
                // without uploading the script for it. Configuration, connection, IO or JSON
                // errors stop the remaining entries and are rethrown as a runtime exception.
                for (Map.Entry<String, IndexInfo> toCreate : indicesToCreate.entrySet()) {
                    try {
                        IndexInfo indexInfo = toCreate.getValue();
                        // get mappings for this index
                        final ESConstants.IndexType indexType = getIndexType(indexInfo);
                        createIndex(toCreate.getKey(), indexInfo, createMapping(indexType), remoteClient, createAliases, esSettingsService.getElasticsearchConnectionInstalledPlugins());

                        // Runs after each created index, and every upload replaces the script
                        // stored under the same id.
                        uploadScript(remoteClient);
                    } catch (ResourceAlreadyExistsException e) {
                        logger.warn("Index {} already exists!", e.getIndex(), e);
                    } catch (ESNotConfiguredException | ESNotConnectedException | IOException | JSONException e) {
                        throw new SelvenoRuntimeException(e);
                    }
                }

                return null;
            }
        });
    }

    /**
     * File indices are recognised by the FILE type name wrapped in double underscores inside the
     * base name; any other base name is treated as a content index.
     */
    private ESConstants.IndexType getIndexType(IndexInfo indexInfo) {
        ESConstants.IndexType indexType = ESConstants.IndexType.CONTENT;
        if (indexInfo.getBaseName().contains("__" + ESConstants.IndexType.FILE.getType() + "__")) {
            indexType = ESConstants.IndexType.FILE;
        }
        return indexType;
    }

    /**
     * Stores the painless source taken from the settings service under the id that
     * getSubNodeIndexRequest's script refers to, wrapped in a script object with lang and source
     * fields.
     */
    private void uploadScript(RestHighLevelClient remoteClient) throws IOException {
        XContentBuilder xContentBuilder = XContentFactory.jsonBuilder();
        xContentBuilder.startObject().startObject("script").field("lang", "painless").field("source", esSettingsService.getUpdateScript()).endObject().endObject();
        PutStoredScriptRequest storedScriptRequest = new PutStoredScriptRequest();
        storedScriptRequest.id("updateSelvenoNode");
        storedScriptRequest.content(BytesReference.bytes(xContentBuilder), XContentType.JSON);
        remoteClient.putScript(storedScriptRequest, RequestOptions.DEFAULT);
    }

    /**
     * Generates the mapping from the configured mapped node types and properties, passing this
     * builder so that populateCustomMappingProperties can add its fields. Any failure is rethrown
     * unchecked together with the index type name.
     */
    public JSONObject createMapping(ESConstants.IndexType indexType) {
        try {
            return JSONMappingGenerator.convert(getEsConfig().getContentMappedNodeTypesAndProperties(), indexType, true, this);
        } catch (NoSuchNodeTypeException | ESNotConfiguredException | JSONException e) {
            throw new SelvenoRuntimeException("Augmnetd Search was unable to create mapping for type " + indexType.getType(), e);
        }
    }

    /**
     * Aliases are attached only when createAliases is set. The settings string is reparsed with
     * json-simple before it is sent; if it does not parse, the index is still created with the
     * mapping but without custom settings, and the error is only logged.
     */
    private void createIndex(String indexName, IndexInfo indexInfo, JSONObject mappingJSON, RestHighLevelClient remoteClient, boolean createAliases, List<String> installedPlugins) throws ESNotConfiguredException, IOException, JSONException {
        CreateIndexRequest createIndex = new CreateIndexRequest(indexName);
        if (createAliases) {
            createIndex.alias(new Alias(indexInfo.getReadAlias()));
            createIndex.alias(new Alias(indexInfo.getWriteAlias()));
        }
        createIndex.mapping(mappingJSON.toString(), XContentType.JSON);

        String settings = buildIndexSettings(indexInfo, installedPlugins);
        try {
            org.json.simple.JSONObject settingsJson = (org.json.simple.JSONObject) new JSONParser().parse(settings);
            createIndex.settings(settingsJson.toJSONString(), XContentType.JSON);
        } catch (ParseException e) {
            logger.warn("Error while parsing settings, {}", e.getMessage(), e);
        }
        remoteClient.indices().create(createIndex, RequestOptions.DEFAULT);
    }

    /**
     * Starts from the built-in analyzers and merges the service or bundle settings over them. A
     * language profile is applied only when it exists and its requires value names an installed
     * plugin; otherwise the analyzer and stemmer come from the ESConfig language lookups. For
     * example, a profile that requires a plugin which is not installed falls back to the
     * configured analyzer for the language. A profile with no requires key throws JSONException.
     */
    protected String buildIndexSettings(IndexInfo indexInfo, List<String> installedPlugins) throws ESNotConfiguredException, JSONException {
        JSONObject analysisSettings = configureIndexSettings();
        logger.info("Creating index settings with plugins {}", installedPlugins);
        JSONObject settingsFromFile = readSettings();
        JSONObject language = readSettingsForLanguage(indexInfo);

        if (settingsFromFile != null) {
            analysisSettings = Utils.mergeJSONObjects(analysisSettings, settingsFromFile);
        }

        if ((language != null) && installedPlugins.contains(language.getString("requires"))) {
            updateSettingsWithPluginsAndLanguageSpecifics(indexInfo, analysisSettings, language);
        } else {
            updateSettingsWithoutPluginsOrLanguageSpecifics(indexInfo, analysisSettings);
        }

        return analysisSettings.toString();
    }

    /**
     * Expects the merged settings to contain analysis.filter with i18n-stop-words-filter and
     * i18n-stem-filter, plus analysis.analyzer; if any of these is absent, JSONException is
     * thrown.
     */
    private void updateSettingsWithPluginsAndLanguageSpecifics(IndexInfo indexInfo, JSONObject analysisSettings, JSONObject language) throws JSONException {
        JSONObject filters = analysisSettings.getJSONObject(ANALYSIS).getJSONObject(FILTER);

        // Only the profile's stopwords type is used: the filter's own stopwords entry is removed
        // and its type replaced.
        if (language.has(STOPWORDS)) {
            JSONObject stopwords = language.getJSONObject(STOPWORDS);
            filters.getJSONObject("i18n-stop-words-filter").remove(STOPWORDS);
            filters.getJSONObject("i18n-stop-words-filter").put("type", stopwords.getString("type"));
        }

        if (language.has(ANALYZER)) {
            String analyzer = language.getString(ANALYZER);
            JSONObject analyzers = analysisSettings.getJSONObject(ANALYSIS).getJSONObject(ANALYZER);
            // The analyzer name is placed into a JSON literal by string concatenation and becomes
            // the type of an analyzer named i18n, replacing any existing one.
            JSONObject i18n = new JSONObject("{\"type\": \"" + analyzer + "\"}");
            analyzers.put("i18n", i18n);
        }

        // The stemmer becomes the stem filter's type, and its name key is dropped so only the type
        // applies.
        if (language.has("stemmer")) {
            String stemmer = language.getString("stemmer");
            filters.getJSONObject(I18N_STEM_FILTER).put("type", stemmer);
            filters.getJSONObject(I18N_STEM_FILTER).remove("name");
        }

        // The tokenizer key is the index language followed by _tokenizer, so ja gives
        // ja_tokenizer. When the profile defines that key, it is copied into analysis.tokenizer,
        // which must exist, and set as the tokenizer of text_base and text_stem wherever those
        // analyzers exist.
        if (language.has(TOKENIZER)) {
            JSONObject tokenizers = analysisSettings.getJSONObject(ANALYSIS).getJSONObject(TOKENIZER);
            String languageTokenizer = MessageFormat.format("{0}_tokenizer", indexInfo.getLanguage());
            if (language.getJSONObject(TOKENIZER).has(languageTokenizer)) {
                tokenizers.put(languageTokenizer, language.getJSONObject(TOKENIZER).getJSONObject(languageTokenizer));
                JSONObject analyzers = analysisSettings.getJSONObject(ANALYSIS).getJSONObject(ANALYZER);
                if (analyzers.has(TEXT_BASE)) {
                    analyzers.getJSONObject(TEXT_BASE).put(TOKENIZER, languageTokenizer);
                }
                if (analyzers.has(TEXT_STEM)) {
                    analyzers.getJSONObject(TEXT_STEM).put(TOKENIZER, languageTokenizer);
                }
            }
        }
    }

    /**
     * Used when no usable language profile applies. The analyzer defaults to standard and the
     * stemmer to english when ESConfig has nothing configured for the language.
     */
    private void updateSettingsWithoutPluginsOrLanguageSpecifics(IndexInfo indexInfo, JSONObject analysisSettings) throws ESNotConfiguredException, JSONException {
        String i18nAnalyzerForLocale = getI18nAnalyzerForLocale(indexInfo.getLanguage());
        String i18nStemmerForLocale = getI18nStemmerForLocale(indexInfo.getLanguage());
        if (StringUtils.isNotEmpty(i18nAnalyzerForLocale)) {
            JSONObject analyzers = analysisSettings.getJSONObject(ANALYSIS).getJSONObject(ANALYZER);
            JSONObject i18n = new JSONObject("{\"type\": \"" + i18nAnalyzerForLocale + "\"}");
            analyzers.put("i18n", i18n);
        }

        JSONObject filters = analysisSettings.getJSONObject(ANALYSIS).getJSONObject(FILTER);

        // A stemmer value prefixed with filter: names a filter type, so filter:abc sets the type
        // to abc and drops name. Any other value is stored as the stem filter's name, leaving its
        // type as the settings define it.
        if (i18nStemmerForLocale.startsWith("filter:")) {
            filters.getJSONObject(I18N_STEM_FILTER).put("type", StringUtils.substringAfterLast(i18nStemmerForLocale, "filter:"));
            filters.getJSONObject(I18N_STEM_FILTER).remove("name");
        } else {
            filters.getJSONObject(I18N_STEM_FILTER).put("name", i18nStemmerForLocale);
        }

        // The elision filter name is the analyzer name followed by _elision, so french gives
        // french_elision. It is added only when the settings already define that filter, and only
        // to text_base and text_stem.
        String elisionFilterForLocale = MessageFormat.format("{0}_elision", i18nAnalyzerForLocale);
        if (filters.has(elisionFilterForLocale)) {
            JSONObject analyzers = analysisSettings.getJSONObject(ANALYSIS).getJSONObject(ANALYZER);
            if (analyzers.has(TEXT_BASE)) {
                addElisionFilterToAnalyzer(elisionFilterForLocale, analyzers, TEXT_BASE);
            }
            if (analyzers.has(TEXT_STEM)) {
                addElisionFilterToAnalyzer(elisionFilterForLocale, analyzers, TEXT_STEM);
            }
        }
    }

    /**
     * A service profile for the language wins; otherwise the bundle's settings_<language>.json is
     * read. A missing or unreadable file yields null, which buildIndexSettings treats as having no
     * profile.
     */
    private JSONObject readSettingsForLanguage(IndexInfo indexInfo) {
        JSONObject settingsFromFile = null;
        JSONObject language = getJSONFromService(SETTINGS, indexInfo.getLanguage());
        if (language != null) {
            return language;
        }
        try {
            settingsFromFile = getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.SETTINGS, indexInfo.getLanguage());
            if (settingsFromFile != null) {
                logger.info("found specific settings for language {}:\n{}", indexInfo.getLanguage(), settingsFromFile);
            }
        } catch (IOException | JSONException ex) {
            logger.info("No specific settings found for language {}", indexInfo.getLanguage(), ex);
        }
        return settingsFromFile;
    }

    /**
     * Service settings win over the bundle's settings.json. On a read or parse error the bundle
     * file is read a second time, and null is returned if that fails too, in which case only the
     * built-in analyzers remain.
     */
    private JSONObject readSettings() {
        JSONObject settingsFromService = getJSONFromService(SETTINGS, null);
        try {
            if (settingsFromService != null) {
                return settingsFromService;
            }
            return getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.SETTINGS, null);
        } catch (IOException | JSONException ex) {
            logger.error("Failed to load ES settings configuration due to {}", ex.getMessage(), ex);
            try {
                return getESIndexConfigurationFromResources(ESConstants.ESConfigurationType.SETTINGS, null);
            } catch (JSONException | IOException ex2) {
                logger.error("Failed to retrieve default settings file will fallback to original settings: {}", ex2.getMessage(), ex2);
                return null;
            }
        }
    }

    /**
     * Rebuilds the analyzer's filter array, putting the elision filter right after each lowercase
     * entry; standard, lowercase, stop becomes standard, lowercase, french_elision, stop. The
     * analyzer must have a filter array, or JSONException is thrown.
     */
    private void addElisionFilterToAnalyzer(String elisionFilterForLocale, JSONObject analyzers, String analyzer)
            throws JSONException {
        JSONArray jsonArray = analyzers.getJSONObject(analyzer).getJSONArray(FILTER);
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            String filter = jsonArray.getString(i);
            newArray.put(filter);
            if (filter.equals("lowercase")) {
                newArray.put(elisionFilterForLocale);
            }
        }
        analyzers.getJSONObject(analyzer).put(FILTER, newArray);
    }

    /**
     * Looks up by the language part of the Locale that LanguageCodeConverters produces, and falls
     * back to the standard analyzer when none is configured.
     */
    protected String getI18nAnalyzerForLocale(String localeString) throws ESNotConfiguredException {
        return StringUtils.defaultIfEmpty(getEsConfig().getLanguageAnalyzer(LanguageCodeConverters.languageCodeToLocale(localeString).getLanguage()), "standard");
    }

    /**
     * Same lookup as the analyzer, falling back to english; a value prefixed with filter: is read
     * differently by updateSettingsWithoutPluginsOrLanguageSpecifics.
     */
    protected String getI18nStemmerForLocale(String localeString) throws ESNotConfiguredException {
        return StringUtils.defaultIfEmpty(getEsConfig().getLanguageStemmer(LanguageCodeConverters.languageCodeToLocale(localeString).getLanguage()), "english");
    }

    /**
     * An empty or missing stopwords setting gives null.
     */
    protected String getI18nStopwordsForLocale(String localeString) throws ESNotConfiguredException {
        return StringUtils.defaultIfEmpty(getEsConfig().getLanguageStopwords(LanguageCodeConverters.languageCodeToLocale(localeString).getLanguage()), null);
    }

    /**
     * Reference properties whose names are in the unsupported list are not followed when
     * collecting referenced nodes.
     */
    private boolean acceptReference(ExtendedPropertyDefinition definition) {
        return !ESConstants.UNSUPPORTED_REFERENCE_PROPERTY_NAMES.contains(definition.getName());
    }

    @Override
    public String getIndicesPrefix() {
        // The configured prefix is followed by a double underscore, for example "selveno" gives
        // "selveno__".
        return getEsConfig().getIndicesPrefix() + "__";
    }

    /**
     * The configured main resource types keep their configured order, and jnt:file is appended
     * unless already present, so file nodes always count as main resources.
     */
    @Override
    public Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException {
        final Set<String> mainResources = new LinkedHashSet<>();
        mainResources.addAll(getEsConfig().getContentIndexedMainResources());
        mainResources.add("jnt:file");
        return mainResources;
    }

    @Override
    public Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException {
        return getEsConfig().getContentIndexedSubNodes();
    }

    /**
     * The type loop runs first: any node of a configured main or sub node type that is not skipped
     * is accepted. After that, a jnt:resource that is not skipped is accepted unless it is named
     * thumbnail or thumbnail2. A jnt:file then also needs an accepted extension, and any other
     * node is rejected.
     */
    public boolean isNodeAccepted(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        Set<String> listOfTypes = new HashSet<>();
        listOfTypes.addAll(getIndexedMainResourceNodeTypes());
        listOfTypes.addAll(getIndexedSubNodeTypes());

        for (String type : listOfTypes) {
            if (node.isNodeType(type) && !esService.skipIndexationForNode(node, null)) {
                return true;
            }
        }
        // special case for resources
        if (node.isNodeType("jnt:resource") && !esService.skipIndexationForNode(node, null)) {
            return !StringUtils.equals(node.getName(), "thumbnail") && !StringUtils.equals(node.getName(), "thumbnail2");
        } else if (node.isNodeType("jnt:file")) {
            return fileExtensionIsAccepted(node) && !esService.skipIndexationForNode(node, null);
        }

        return false;
    }

    /**
     * Type match only, with inheritance; unlike isNodeAccepted it ignores the skip rules and the
     * path.
     */
    @Override
    public boolean isNodeAMainResource(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        for (String type : getIndexedMainResourceNodeTypes()) {
            if (node.isNodeType(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Main resources get a jgql:globalAll object whose jgql:id and jgql:referencer are keywords,
     * plus the fields that addAllMapping adds. Every mapping gets the multi-field jgql:fileName
     * and a long jgql:contentLength, matching the values that populateCustomNodeProperties writes.
     */
    @Override
    public void populateCustomMappingProperties(JSONObject mappingProperties, boolean isMainResource) throws JSONException {
        if (isMainResource) {
            JSONObject globalAll = new JSONObject();
            globalAll.put("type", "object");

            JSONObject allProps = new JSONObject();
            allProps.put("jgql:id", JSONMappingGenerator.getFieldMapping("keyword", null, null));
            allProps.put("jgql:referencer", JSONMappingGenerator.getFieldMapping("keyword", null, null));
            JSONMappingGenerator.addAllMapping(allProps);
            globalAll.put("properties", allProps);

            mappingProperties.put("jgql:globalAll", globalAll);
        }

        addFileNameCustomMapping(mappingProperties);

        JSONObject propertyMapping = new JSONObject();
        propertyMapping.put("type", "long");
        mappingProperties.put("jgql:contentLength", propertyMapping);
    }

    @Override
    public Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        // An accepted jnt:resource maps to its parent's path, any other accepted node to its own
        // path, and a rejected node to an empty set.
        JCRNodeWrapper nodeToIndex = null;
        if (isNodeAccepted(node)) {
            if (node.isNodeType("jnt:resource")) {
                nodeToIndex = node.getParent();
            } else {
                nodeToIndex = node;
            }
        }

        return nodeToIndex != null ? Collections.singleton(nodeToIndex.getPath()) : Collections.emptySet();
    }

    /**
     * Backs acceptProperty with the mapped node types and properties from ESConfig.
     */
    Set<ExtendedPropertyDefinition> getAcceptedMappedNodeTypes() throws ESNotConfiguredException {
        return getEsConfig().getContentMappedNodeTypesAndProperties();
    }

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

    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    /**
     * Looks up the optional configuration OSGi service on every call. A missing service, an
     * unknown config type or any exception gives null, so callers fall back to bundle resources.
     * SETTINGS with a null locale returns the global settings; with a locale it returns that
     * language's settings.
     */
    private JSONObject getJSONFromService(String configType, String locale) {
        try {
            ESConfigService configurationHelper = BundleUtils.getOsgiService(ESConfigService.class, null);
            if (configurationHelper == null) {
                return null;
            }

            if (MAPPING.equals(configType)) {
                return configurationHelper.getMappings();
            } else if (SETTINGS.equals(configType) && locale == null) {
                return configurationHelper.getSettings();
            } else if (SETTINGS.equals(configType)) {
                return configurationHelper.getSettingsForLanguage(locale);
            }
            return null;
        } catch (Exception e) {
            logger.error("Error while loading external configuration, {}. Ignoring custom configuration.", e.getMessage());
            // ignore any errors from custom configuration injection.
            return null;
        }
    }

    private void addExtractedTextToAll(String extractedText, Map<String, Object> nodeRepresentation) {
        // Appends with a single space separator, so an existing value Report plus extracted text
        // Q3 numbers gives Report Q3 numbers. The existing value is turned into text by string
        // concatenation.
        nodeRepresentation.put("jgql:all", (nodeRepresentation.containsKey("jgql:all") ? nodeRepresentation.get("jgql:all") + " " : "") + extractedText);
    }

    /**
     * jgql:fileName is indexed as text with two stored subfields: word_delimited, which uses the
     * analyzer from configureIndexSettings, and keyword for exact values.
     */
    private void addFileNameCustomMapping(JSONObject mappingProperties) throws JSONException {
        JSONObject fileNameMapping = new JSONObject();
        fileNameMapping.put("type", "text");

        JSONObject wordDelimitedAnalyzer = new JSONObject();
        wordDelimitedAnalyzer.put("type", "text");
        wordDelimitedAnalyzer.put("analyzer", "word_delimited");
        wordDelimitedAnalyzer.put("store", true);

        JSONObject keyword = new JSONObject();
        keyword.put("type", "keyword");
        keyword.put("store", true);

        JSONObject fields = new JSONObject();
        fields.put("word_delimited", wordDelimitedAnalyzer);
        fields.put("keyword", keyword);

        fileNameMapping.put("fields", fields);
        mappingProperties.put("jgql:fileName", fileNameMapping);
    }

    /**
     * Check if the extension of file should be indexed or not
     */
    private boolean fileExtensionIsAccepted(JCRNodeWrapper node) {
        // The checks run in order: an empty list rejects every file, .css and .js names are
        // rejected even under the wildcard, and then * accepts all remaining names.
        Set<String> indexedExtensions = esConfig.getIndexedFileExtensions();
        if (indexedExtensions.isEmpty()) {
            // no file should be indexed if the indexable list of extensions is empty
            return false;
        }

        // do not index css and js
        if (node.getName().endsWith(".css") || node.getName().endsWith(".js")) {
            return false;
        }

        if (indexedExtensions.contains("*")) {
            // all non denied extension should be indexed
            return true;
        }
        // The name must end with a dot and a listed extension. endsWith is case-sensitive, so
        // report.pdf matches pdf but report.PDF does not.
        return indexedExtensions.stream().anyMatch(ext -> node.getName().endsWith("." + ext));
    }

}
