/*
 * Builds Elasticsearch index content for JCR nodes under /sites/: it decides which nodes are
 * indexable, turns them into JSON documents and write requests, and creates indices with settings,
 * mapping, aliases and a stored update script. Main resource nodes become their own documents,
 * keyed by identifier and workspace name. Sub-nodes and their referenced nodes are pushed into the
 * parent main resource document through the stored script updateSelvenoNode. Indexed node types,
 * mapped properties, file extensions, analyzers and stemmers come from the injected ESConfig,
 * while ESService decides per node whether indexation is skipped and which write indices exist.
 * Subclasses supply the mapping and the index settings, and the language helpers here adjust those
 * settings per language.
 */
package org.selveno.modules.augmentedsearch.indexer.builder;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.storedscripts.PutStoredScriptRequest;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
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
import org.selveno.modules.augmentedsearch.indexer.error.extractor.SimpleExtractor;
import org.selveno.modules.augmentedsearch.indexer.generator.JSONMappingGenerator;
import org.selveno.modules.augmentedsearch.indexer.generator.JSONNodeGenerator;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.service.IndexInfo;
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
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.textextraction.TextExtractionService;
import org.selveno.utils.LanguageCodeConverters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Represent a builder to build a full index
 */
public abstract class AbstractIndexBuilder implements IndexBuilder {

    public static final String ANALYSIS = "analysis";
    public static final String I18N_STEM_FILTER = "i18n-stem-filter";
    public static final String STOPWORDS = "stopwords";
    public static final String ANALYZER = "analyzer";
    public static final String FILTER = "filter";
    public static final String TOKENIZER = "tokenizer";
    public static final String TEXT_BASE ="text_base";
    public static final String TEXT_STEM ="text_stem";


    private static final Logger logger = LoggerFactory
            .getLogger(AbstractIndexBuilder.class);

    // config package
    protected static final String CONFIG_LOCATION = "META-INF/configurations";

    /**
     * Extracted text of exactly this many characters triggers a fresh extraction in
     * populateCustomNodeProperties, provided a text extraction service is set and the configured
     * character limit is larger.
     */
    public static final int SELVENO_EXTRACTED_LENGTH = 100000;


    /**
     * Injected through setEsSettingsService; supplies the index name prefix and the painless
     * source uploaded as the stored update script.
     */
    protected ESSettingsService esSettingsService ;
    /**
     * Indexing configuration: indexed main resource and sub-node types, mapped properties, file
     * extensions, per-language analyzers and stemmers, and the extracted size setting that is
     * multiplied by 1024 to give a character limit.
     */
    protected ESConfig esConfig;
    /**
     * Used only to load default configuration files from the bundle; no setter exists in this
     * class, so it must be assigned elsewhere before getDefaultConfigResource runs.
     */
    protected BundleContext bundleContext;

    /**
     * Decides per node whether indexation is skipped, lists the existing write indices, supplies
     * the conflict retry count and records indexing errors.
     */
    private ESService esService;

    /**
     * Optional; while it is null, file text is never re-extracted and the stored extracted text is
     * indexed as is.
     */
    private TextExtractionService textExtractionService = null;

    /**
     * Entry check used for indexed nodes and, with asReference true, for referenced nodes. The
     * path must start with /sites/, and a node of the system site is rejected unless it is reached
     * as a reference; after that the type and extension rules of the one-argument overload decide.
     * A repository error while reading the path or site rejects the node instead of propagating.
     */
    @Override
    public boolean isNodeAccepted(final JCRNodeWrapper node, boolean asReference) throws ESNotConfiguredException {

        try {
            final String path = node.getPath();
            // Validate path
            if(!path.startsWith("/sites/")) {
                return false;
            }
            // Ignore system site for indexation
            if (!asReference && "systemsite".equals(JCRContentUtils.getSiteKey(path))) {
              if (logger.isDebugEnabled()) {
                  logger.debug("Rejected node {} of type {} because it's part of the system site.", path, node.getPrimaryNodeTypeName());
              }
              return false;
            }

            return isNodeAccepted(node);
        } catch (RepositoryException e) {
            logger.error("Rejected node {} because an error occurred while determining its metadata", node, e);
            return false;
        }
    }

    @Override
    public boolean isSupportChild() throws ESNotConfiguredException {
        // Child indexing counts as supported exactly when at least one sub-node type is
        // configured; isNodeAllowed uses this to reject every sub-node early otherwise.
        return !getIndexedSubNodeTypes().isEmpty();
    }

    @Override
    public boolean includeSubNodes() {
        // Always true here; a subclass that returns false stops addIndexRequests from generating
        // sub-node update requests.
        return true;
    }

    /**
     * Adds file-specific fields to a node's JSON map: files get a file name, a content length,
     * extracted text and a MIME type, and every other node gets text/html as its MIME type. The
     * isMainResource flag is not read.
     */
    @Override
    public void populateCustomNodeProperties(final JCRNodeWrapper node, Map<String, Object> nodeRepresentation, boolean isMainResource)
            throws JSONException, RepositoryException {

        // specific file behavior
        if (node.isFile()) {

            // Copies whatever the map already holds under jgql:systemName, so the file name is
            // only as good as that entry.
            nodeRepresentation.put("jgql:fileName", nodeRepresentation.get("jgql:systemName"));

            // The cast relies on isFile meaning the wrapper is a JCRFileNode.
            final JCRFileNode fileNode = (JCRFileNode) node;

            final JCRFileContent fileContent = fileNode.getFileContent();
            // Without file content, none of the file fields, not even the MIME type, are added.
            if (fileContent != null) {
                // Add extracted text
                String extractedText = fileContent.getExtractedText();
                if (StringUtils.isNotEmpty(extractedText)) {
                    // The configured size times 1024 gives the character limit: a setting of 200
                    // gives 204800, which exceeds 100000 and allows re-extraction, while a setting
                    // of 50 gives 51200 and keeps the stored text.
                    int maximumCharacters = 1024 * esConfig.getMaximumExtractedSize();
                    int extractedTextLength = extractedText.length();
                    // If extracted text more than 100K, download the content and extrect again
                    if (textExtractionService != null && extractedTextLength == SELVENO_EXTRACTED_LENGTH && maximumCharacters > SELVENO_EXTRACTED_LENGTH) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Extracting up to {} of text from file {} existing length {}:{}", maximumCharacters, fileNode.getPath(), extractedTextLength, fileContent.getContentLength());
                        }
                        // A stored text exactly SELVENO_EXTRACTED_LENGTH long is re-read: the file
                        // is downloaded and parsed again up to maximumCharacters. Content type
                        // and, when known, encoding are passed as Tika metadata.
                        try (
                             InputStream inputSTream = fileContent.downloadFile()
                            ) {

                            // After parsing, tabs and newlines become spaces, the ends are trimmed
                            // and runs of spaces collapse to one; for example a, newline, tab, b,
                            // three spaces, c, space ends up as "a b c".
                            Metadata metadata = new Metadata();
                            metadata.set(Metadata.CONTENT_TYPE, fileContent.getContentType());
                            if (fileContent.getEncoding() != null){
                                metadata.set(Metadata.CONTENT_ENCODING,fileContent.getEncoding());
                            }

                            // Extract & clean
                            extractedText = textExtractionService.parse(inputSTream, metadata, maximumCharacters).replaceAll("[\n\t]", " ") //replace tabs and new lines by a space
                                    .trim() // remove useless spaces at beginning and end
                                    .replaceAll("( )+", " "); // remove several spaces in a row
                        } catch (IOException | SAXException | TikaException error) {
                            // On a download or parse failure the error is logged, and
                            // extractedText keeps the stored text, which is still indexed below.
                            logger.error(error.getMessage(),error);
                        }
                    }
                    //Extracted from the text event if more than 100K
                    nodeRepresentation.put("jgql:contentLength",fileContent.getContentLength());
                    // Content length is stored only when some extracted text exists. The text
                    // itself goes to jgql:file_language_detection, trimmed, and only if it is not
                    // blank.
                    addExtractedTextToFileDetection(extractedText, nodeRepresentation);
                }
                // An empty or missing content type falls back to application/octet-stream.
                if (StringUtils.isNotEmpty(fileContent.getContentType())) {
                    nodeRepresentation.put("jgql:mimeType", fileContent.getContentType());
                } else {
                    nodeRepresentation.put("jgql:mimeType", "application/octet-stream");
                }
            }
        } else {
            // Non-file nodes are always labelled text/html.
            nodeRepresentation.put("jgql:mimeType", "text/html");
        }

    }

    /**
     * Adds write requests for one node in one language and workspace. Main resource requests go
     * into requests, and sub-node script updates go into requestsAfterAdd, so the two kinds stay
     * apart. A node whose type appears in both configured lists yields both kinds.
     */
    @Override
    public void addIndexRequests(final JCRNodeWrapper node, final String language, final String workspace,
            final Set<DocWriteRequest<?>> requests, final Set<DocWriteRequest<?>> requestsAfterAdd)
            throws RepositoryException, ESNotConfiguredException {

        /* First exclude non accepted files */
        if (node.isFile() && !fileExtensionIsAccepted(node)) {
            return;
        }

        // getWriteIndexName throws IllegalArgumentException for an empty language, and this call
        // sits outside the try below, so that exception reaches the caller. Files with a rejected
        // extension have already returned above.
        final String indexName = getWriteIndexName(language);
        // A language for which ESService reports no write index produces no requests at all.
        if (!esService.getWriteIndices().contains(indexName)) {
            return;
        }
        // Any failure while building requests is logged and recorded in JCR through ESService with
        // the node path and message. The node is then skipped rather than aborting the caller.
        try {
            /* Then, process main resource node */
            if (isNodeAllowed(node, true) && !esService.skipIndexationForNode(node, null)) {
                addMainResourceRequests(node, language, workspace, requests, indexName);
            }
            /* Then, process child node */
            if (includeSubNodes() && isNodeAllowed(node, false) && !esService.skipIndexationForNode(node, null)) {
                addSubNodeRequests(node, language, workspace, requestsAfterAdd, indexName);
            }
        } catch (Exception e) {
            logger.warn("Skipping node {} indexation due to {}", node.getPath(), e.getMessage(), e);
            esService.recordErrorInJCR(Collections.singletonList(new SimpleExtractor(node.getPath(), e.getMessage())));
        }
    }

    /**
     * Finds the document a sub-node belongs to: the main resource ancestor from
     * getMainResourceNode, or the node itself when there is none and it is a main resource type.
     * In the default workspace the update is always attempted; in other workspaces only when that
     * main resource is valid for the language. In the default workspace with no main resource,
     * getSubNodeIndexRequest returns null and nothing is added.
     */
    private void addSubNodeRequests(JCRNodeWrapper node, final String language, final String workspace,
            final Set<DocWriteRequest<?>> requestsAfterAdd, final String indexName)
            throws ESNotConfiguredException, RepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("Genrating JSON and Es request for sub node resource node: {}, in language {}, under workspace {}", node.getPath(), language,
                    workspace);
        }

        // Detect parent main resource node (if applicable)
        JCRNodeWrapper mainResourceNode = getMainResourceNode(node);

        // Current node is the main resource node, then use it.
        if (mainResourceNode == null && isNodeAMainResource(node)) {
            mainResourceNode = node;
        }
        // Always in default workspace, otherwise only if the main resource is valid for the language
        if ("default".equals(workspace)
                || (mainResourceNode != null && mainResourceNode.checkLanguageValidity(Sets.newHashSet(language)))) {
            final UpdateRequest subNodeUpdateRequest = getSubNodeIndexRequest(node, language, workspace, mainResourceNode, indexName);
            if (subNodeUpdateRequest != null) {
                requestsAfterAdd.add(subNodeUpdateRequest);
            }
        }
    }

    /**
     * Delegates directly to addMainResourceIndexRequest, with the arguments reordered.
     */
    private void addMainResourceRequests(JCRNodeWrapper node, final String language, final String workspace,
            final Set<DocWriteRequest<?>> requests, final String indexName) throws RepositoryException {
        // Create indexation requests
        addMainResourceIndexRequest(node, language, workspace, indexName, requests);
    }

    @Override
    public boolean acceptProperty(ExtendedPropertyDefinition propertyDefinition) throws ESNotConfiguredException {
        // A property is accepted when its definition is one of the configured content mapped
        // properties, compared through the set's equality on ExtendedPropertyDefinition.
        return getAcceptedMappedNodeTypes().contains(propertyDefinition);
    }

    /**
     * Returns the JSONObject containing base Index settings used at creation time of ES Indexes
     * or if default wasn't able to be read (shouldn't happen), then, empty JSONObject is created.
     *
     * @return base Index settings
     */
    protected JSONObject configureIndexSettings() {
        // Both analyzers are fixed. word_delimited splits on word boundaries and lowercases, and
        // the jgql:fileName subfield of the same name uses it. path_hierarchy uses the
        // Elasticsearch path tokenizer, which emits each ancestor prefix, so /sites/a/b yields
        // /sites, /sites/a and /sites/a/b. The JSON is a constant, so the catch only covers a
        // parse failure of this literal.
        try {
            return new JSONObject(
                "{\n" +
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
                    // to make XPath like searches
                    "        \"path_hierarchy\": {\n" +
                    "          \"type\": \"custom\",\n" +
                    "          \"tokenizer\": \"path_hierarchy\",\n" +
                    "          \"delimiter\": \"/\"\n" +
                    "        }\n" +
                    "      }\n" +
                    "    }\n" +
                    "}");
        } catch (JSONException e) {
            logger.error("Unable to configure base index settings: {}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Walks the configured main resource types in their iteration order and returns the ancestor
     * found by JCRContentUtils.getParentOfType for the first type that yields one ESService does
     * not skip. When ancestors of several types exist, the type listed first wins. A repository
     * error during the skip check returns null at once, without trying the remaining types.
     */
    @Override
    public JCRNodeWrapper getMainResourceNode(final JCRNodeWrapper node) throws ESNotConfiguredException {
        for (String indexedMainResourceTypes : getIndexedMainResourceNodeTypes()) {
            JCRNodeWrapper parentMainResource = JCRContentUtils.getParentOfType(node,
                    indexedMainResourceTypes);

            try {
                if (parentMainResource != null && !esService.skipIndexationForNode(parentMainResource, null)) {
                    return parentMainResource;
                }

            } catch (RepositoryException e) {
                return null;
            }
        }

        return null;
    }

    @Override
    public abstract JSONObject readMapping();

    /**
     * Looks the service up in OSGi by class name on every call; nothing is cached.
     */
    final protected ESConfigService getOsgiConfigService() {
        return (ESConfigService) BundleUtils.getOsgiService(ESConfigService.class.getName());
    }

    /**
     * The resource path is appended to CONFIG_LOCATION without a separator, so it must start with
     * a slash: /settings.json resolves to META-INF/configurations/settings.json inside this
     * bundle. Returns null when the resource is absent, unreadable or not a JSON object; read
     * errors are logged, not thrown.
     */
    final protected JSONObject getDefaultConfigResource(String resourcePath) {
        URL configResourceURL = bundleContext.getBundle().getResource(CONFIG_LOCATION + resourcePath);
        if (configResourceURL != null) {
            try (InputStreamReader reader = new InputStreamReader(configResourceURL.openStream(), StandardCharsets.UTF_8)) {
                return new JSONObject(IOUtils.toString(reader));
            } catch (JSONException | IOException e) {
                logger.error("Failed to read default configuration file for resourcePath {}: {}", CONFIG_LOCATION + resourcePath, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Builds one scripted update against the main resource document. The stored script receives
     * the sub-node identifier to remove and the list of JSON maps to add: the sub-node itself,
     * followed by its accepted references. The document id is the main resource identifier, an
     * underscore and its workspace name, e.g. identifier 1234 in workspace live gives 1234_live.
     * Returns null when the main resource is missing or skipped, or when building fails.
     */
    protected UpdateRequest getSubNodeIndexRequest(JCRNodeWrapper node, final String language, final String workspace,
            JCRNodeWrapper parentMainResource, String writeIndexName) throws RepositoryException, ESNotConfiguredException {

        // Validate parent main resource getIdentifier
        if (parentMainResource != null && !esService.skipIndexationForNode(parentMainResource, null)) {

            try {
                // When the node converts to null, its references are left out as well, because
                // addConvertedReferences needs the node JSON; the script then gets an empty list
                // to add.
                final List<Map<String, Object>> subNodesToIndex = new ArrayList<>();

                // Self
                final Map<String, Object> nodeJSON = JSONNodeGenerator.convert(node, language, workspace, false, this);
                if (nodeJSON != null) {
                    subNodesToIndex.add(nodeJSON);
                }

                // Referenced nodes
                addConvertedReferences(node, language, workspace, subNodesToIndex, nodeJSON);

                // Create script
                final Map<String,Object> params = new HashMap<>();
                params.put("nested_node_id_to_remove", node.getIdentifier());
                params.put("nested_nodes_to_add", subNodesToIndex);
                // Calls the stored script by id rather than inline, so it must already exist in
                // the cluster; createIndex uploads it under the same id.
                final Script updateScript = new Script(ScriptType.STORED,null,"updateSelvenoNode", params);


                // scriptedUpsert makes the script run even when the main resource document is
                // absent. Conflicts are retried as many times as ESService allows, and the request
                // times out after 60000 ms.
                UpdateRequest updateRequest = new UpdateRequest()
                        .index(writeIndexName)
                        .id(parentMainResource.getIdentifier() + "_" + parentMainResource.getSession().getWorkspace().getName())
                        .script(updateScript)
                        .scriptedUpsert(true)
                        .upsert()
                        .retryOnConflict(esService.getRetryOnConflict())
                        .timeout(new TimeValue(60000));

                if (logger.isDebugEnabled()) {
                    logger.debug("Node is a sub node, creating an update request: {}", updateRequest);
                }
                return updateRequest;
            } catch (Exception e) {
                // Failures are logged and turned into null so that indexing continues; the caller
                // then adds no request for this sub-node.
                logger.error("Cannot create indexation request for {}, content will not be indexed but indexation will continue.", node.getPath(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Appends the JSON of each referenced node that is neither a file nor skipped. Each entry is
     * tagged with the referencer identifier, plus the referencer parent path and ACL copied from
     * the node JSON. Entries whose conversion returns null are left out, and so is every entry
     * when nodeJSON is null.
     */
    private void addConvertedReferences(final JCRNodeWrapper node, final String language, final String workspace, final List<Map<String, Object>> subNodesToIndex, final Map<String, Object> nodeJSON) throws RepositoryException, ESNotConfiguredException {
        for (JCRNodeWrapper referenceNode : getReferencedNodes(node)) {
            // ES flatten cannot handle this kind of Object, skip reference file, we don't need it to search on.
            if (!referenceNode.isFile() && !esService.skipIndexationForNode(referenceNode, null)) {
                final Map<String, Object> referenceNodeJSON = JSONNodeGenerator.convertReference(referenceNode, language, workspace,
                        this);
                if (referenceNodeJSON != null && nodeJSON != null) {
                    referenceNodeJSON.put("jgql:referencer", node.getIdentifier()); // add reference ID back to reference
                    referenceNodeJSON.put("jgql:referencerParentPath", nodeJSON.get("jgql:parentPath")); // add referencer parent path
                    referenceNodeJSON.put("jgql:aclRef", nodeJSON.get("jgql:acl")); // add reference ACL
                    subNodesToIndex.add(referenceNodeJSON);
                }
            }
        }
    }


    /**
     * Turns a main resource into requests on its own document, whose id is its identifier, an
     * underscore and its workspace name. Non-file nodes get a partial update with the doc as
     * upsert, so fields already in the stored document but absent from the new JSON are kept.
     */
    private void addMainResourceIndexRequest(JCRNodeWrapper node, final String language, final String workspace, String writeIndexName,
            Set<DocWriteRequest<?>> requests) throws RepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("Genrating JSON and Es request for main resource node: {}, in language {}, under workspace {}", node.getPath(), language,
                    workspace);
        }

        final Map<String, Object> mainResourceJSON = JSONNodeGenerator.convert(node, language, workspace, true, this);
        if (mainResourceJSON != null) {
            // Wrapped in a json-simple object only to serialize the map as the request source.
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject(mainResourceJSON);
            if (logger.isDebugEnabled()) {
                logger.debug("JSON value: {}", jsonObject.toJSONString());
            }
            if (node.isFile()) {
                // For files, we use 2 requests (first a delete, then an index) instead of 1 update request
                // because files are never updated (but replaced) in Selveno. We don't want to keep info about
                // extracted attachment from the former uploaded version of the same file name.
                DeleteRequest deleteRequest = new DeleteRequest()
                        .index(writeIndexName)
                        .id(node.getIdentifier() + "_" + node.getSession()
                                .getWorkspace()
                                .getName()
                        )
                        .timeout(new TimeValue(60000));
                requests.add(deleteRequest);

                // Same index and id as the delete above, carrying the full new document.
                IndexRequest indexRequest = new IndexRequest()
                        .index(writeIndexName)
                        .id(node.getIdentifier() + "_" + node.getSession()
                                .getWorkspace()
                                .getName()
                        )
                        .source(jsonObject.toJSONString(), XContentType.JSON)
                        .timeout(new TimeValue(60000));
                requests.add(indexRequest);

                if (logger.isDebugEnabled()) {
                    logger.debug("Node is a file, creating both delete and index request: {},{}", deleteRequest, indexRequest);
                }
            } else {
                UpdateRequest updateRequest = new UpdateRequest()
                    .index(writeIndexName)
                    .id(node.getIdentifier() + "_" + node.getSession()
                            .getWorkspace()
                            .getName()
                    )
                    .doc(jsonObject.toJSONString(), XContentType.JSON)
                    .docAsUpsert(true)
                    .retryOnConflict(esService.getRetryOnConflict())
                    .timeout(new TimeValue(60000));

                requests.add(updateRequest);

                if (logger.isDebugEnabled()) {
                    logger.debug("Node is a content, creating an update request: {}", updateRequest);
                }
            }


        } else {
            // JSON representation is empty, so this is not a main resource anymore -> delete the indexed entry.
            DeleteRequest deleteRequest = new DeleteRequest()
                    .index(writeIndexName)
                    .id(node.getIdentifier() + "_" + node.getSession()
                            .getWorkspace()
                            .getName()
                    )
                    .timeout(new TimeValue(60000));
            // A null JSON means the node no longer yields a main resource document, so its
            // existing entry is removed by id.
            requests.add(deleteRequest);
            if (logger.isDebugEnabled()) {
                logger.debug("Node JSON is empty, creating a delete request: {}", deleteRequest);
            }
        }
    }

    /**
     * Collects the targets of reference and weak reference properties whose definition index is
     * non-zero and whose name is not in ESConstants.UNSUPPORTED_REFERENCE_PROPERTY_NAMES. Every
     * value of a multi-valued property is read. Runtime exceptions thrown while iterating are
     * handed to Utils.unwrapRepositoryException.
     */
    private List<JCRNodeWrapper> getReferencedNodes(final JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        try {
            final List<JCRNodeWrapper> referenceNodes = new ArrayList<>();
            for (PropertyIterator properties = node.getProperties(); properties.hasNext(); ) {
                final JCRPropertyWrapper property = (JCRPropertyWrapper) properties.nextProperty();
                final ExtendedPropertyDefinition definition = (ExtendedPropertyDefinition) property.getDefinition();
                // The type comes from JSONNodeGenerator.getSafePropertyType rather than from the
                // property directly.
                int propertyType = JSONNodeGenerator.getSafePropertyType(property);

                if (definition.getIndex() != 0 && (propertyType == PropertyType.REFERENCE || propertyType == PropertyType.WEAKREFERENCE) && acceptReference(definition)) {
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
            return Utils.unwrapRepositoryException(e);
        }

    }

    /**
     * A reference whose target no longer exists is skipped with a debug log. A found target is
     * kept only if isNodeAccepted accepts it as a reference, so system site targets can pass but
     * paths outside /sites/ cannot. The same node referenced twice is added twice.
     */
    private void addReferencedNodeToList(final List<JCRNodeWrapper> referenceNodes, final JCRValueWrapper referencePropertyValue)
            throws RepositoryException, ESNotConfiguredException {
        final JCRNodeWrapper referenceNode;
        try {
            referenceNode = referencePropertyValue.getNode();
        } catch (ItemNotFoundException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not find referenced node {}", referencePropertyValue, e);
            }
            return;
        }
        if (referenceNode != null && isNodeAccepted(referenceNode, true)) {
            referenceNodes.add(referenceNode);
        }
    }

    /**
     * True when the node has one of the configured main resource types (mainResource true) or
     * sub-node types (false); sub-node checks fail at once when no sub-node types exist. Unlike
     * isNodeAccepted, this applies no skip, path or file rule, and repository errors count as not
     * allowed.
     */
    private boolean isNodeAllowed(JCRNodeWrapper node, boolean mainResource) throws ESNotConfiguredException {

        if (!mainResource && !isSupportChild()) {
            return false;
        }
        try {
            for (String mrType : mainResource ? getIndexedMainResourceNodeTypes() : getIndexedSubNodeTypes()) {
                if (node.isNodeType(mrType)) {
                    return true;
                }
            }

            return false;

        } catch (RepositoryException e) {
            logger.warn("Unable to check if node is a main resource or not, skip indexation : {}", e.getMessage());
            return false;
        }
    }

    /**
     * A null or empty language is rejected before IndexInfo derives the write alias from the
     * indices prefix and the language.
     */
    protected String getWriteIndexName(final String language) {
        if(StringUtils.isEmpty(language)) {
            throw new IllegalArgumentException("Empty language"); 
        }
        return IndexInfo.getWriteAlias(getIndicesPrefix(), language);
    }


    /**
     * Stores the painless source from ESSettingsService under the id updateSelvenoNode, the id
     * that sub-node update requests call, with a body of the form script, lang painless, source.
     * Putting a stored script again replaces it, so each createIndex refreshes it.
     */
    protected void uploadScript(final RestHighLevelClient client) throws IOException {
        XContentBuilder xContentBuilder = XContentFactory.jsonBuilder();
        xContentBuilder.startObject()
                .startObject("script")
                .field("lang", "painless")
                .field("source", esSettingsService.getUpdateScript())
                .endObject()
                .endObject();

        PutStoredScriptRequest storedScriptRequest = new PutStoredScriptRequest();
        storedScriptRequest.id("updateSelvenoNode");
        storedScriptRequest.content(BytesReference.bytes(xContentBuilder), XContentType.JSON);
        client.putScript(storedScriptRequest, RequestOptions.DEFAULT);
    }


    /**
     * The mapping is generated from every configured mapped property definition. Any failure
     * becomes a SelvenoRuntimeException naming the index type, so createIndex receives an
     * unchecked exception.
     */
    protected JSONObject buildIndexMapping(IndexInfo index)  {
        try {
            Set<ExtendedPropertyDefinition> propertyDefinitions = getEsConfig().getContentMappedNodeTypesAndProperties();
            return JSONMappingGenerator.convert(propertyDefinitions, this);
        } catch (NoSuchNodeTypeException | ESNotConfiguredException | JSONException e) {
            throw new SelvenoRuntimeException(
                    "Augmented Search was unable to create mapping for type "
                            + index.getIndexType().getType(),
                    e);
        }
    }

    /**
     * Creates the named index in one request, with the subclass settings, the generated mapping
     * and, when createAliases is true, read and write aliases from indexInfo. The stored update
     * script is uploaded afterwards. If creation throws, the upload does not happen.
     */
    @Override
    public void createIndex(String name, IndexInfo indexInfo, boolean createAliases,RestHighLevelClient client) throws ESNotConfiguredException, IOException, JSONException {

        //Create index
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(name);
        if(createAliases) {
            // add read alias
            createIndexRequest.alias(new Alias(indexInfo.getReadAlias()));
            // write alias
            createIndexRequest.alias(new Alias(indexInfo.getWriteAlias()));
        }
        //Apply indices.settings
        JSONObject settings = buildIndexSettings(indexInfo);
        //Apply analyzer settings
        createIndexRequest.settings(settings.toString(), XContentType.JSON);

        JSONObject mapping = buildIndexMapping(indexInfo);
        createIndexRequest.mapping(mapping.toString(), XContentType.JSON);
        client.indices().create(createIndexRequest, RequestOptions.DEFAULT);

        uploadScript(client);
    }

    /**
     * Supplied by subclasses; createIndex sends the result as the index settings.
     */
    abstract JSONObject buildIndexSettings(IndexInfo indexInfo) throws JSONException, ESNotConfiguredException;

    /**
     * Overlays language-specific values onto settingsJson, which must hold analysis.filter. It
     * must also hold i18n-stop-words-filter, i18n-stem-filter, analysis.analyzer or
     * analysis.tokenizer whenever the matching key appears in settingsForLanguage. A missing
     * object raises JSONException.
     */
    protected void updateSettingsWithPluginsAndLanguageSpecifics(String language, JSONObject settingsJson, JSONObject settingsForLanguage) throws JSONException {
        JSONObject filters = settingsJson.getJSONObject(ANALYSIS).getJSONObject(FILTER);
        if (settingsForLanguage.has(STOPWORDS)) {
            JSONObject stopwords = settingsForLanguage.getJSONObject(STOPWORDS);
            // The stop words filter keeps its entry, but its stopwords list is dropped and its
            // type is taken from the language's stopwords object.
            filters.getJSONObject("i18n-stop-words-filter").remove(STOPWORDS);
            filters.getJSONObject("i18n-stop-words-filter").put("type", stopwords.getString("type"));
        }

        if (settingsForLanguage.has(ANALYZER)) {
            // The i18n analyzer is replaced by one whose only setting is the given type. It is
            // built by string concatenation, so the value must not contain a double quote.
            String analyzer = settingsForLanguage.getString(ANALYZER);
            JSONObject analyzerObj = settingsJson.getJSONObject(ANALYSIS).getJSONObject(ANALYZER);
            JSONObject i18n = new JSONObject("{\"type\": \"" + analyzer + "\"}");
            analyzerObj.put("i18n", i18n);
        }
        if (settingsForLanguage.has("stemmer")) {
            // Here the stemmer value becomes the filter type, so the name parameter used by the
            // default stemmer setup is removed.
            String stemmer = settingsForLanguage.getString("stemmer");
            filters.getJSONObject(I18N_STEM_FILTER).put("type",
                    stemmer);
            filters.getJSONObject(I18N_STEM_FILTER).remove("name");
        }

        if (settingsForLanguage.has(TOKENIZER)) {
            JSONObject tokenizers = settingsJson.getJSONObject(ANALYSIS).getJSONObject(TOKENIZER);
            // For language fr, the expected entry is fr_tokenizer. It is copied into
            // analysis.tokenizer and made the tokenizer of the text_base and text_stem analyzers
            // where they exist. A tokenizer block without that entry changes nothing.
            String languageTokenizer = MessageFormat.format("{0}_tokenizer", language);
            if (settingsForLanguage.getJSONObject(TOKENIZER).has(languageTokenizer)) {

                tokenizers.put(languageTokenizer, settingsForLanguage.getJSONObject(TOKENIZER).getJSONObject(languageTokenizer));

                JSONObject analyzers = settingsJson.getJSONObject(ANALYSIS).getJSONObject(ANALYZER);

                if(analyzers.has(TEXT_BASE)) {
                    analyzers.getJSONObject(TEXT_BASE).put(TOKENIZER, languageTokenizer);
                }

                if(analyzers.has(TEXT_STEM)) {
                    analyzers.getJSONObject(TEXT_STEM).put(TOKENIZER, languageTokenizer);
                }
            }
        }
    }


    /**
     * Fills the i18n analyzer and the stem filter from the ESConfig lookups for the language, then
     * adds the matching elision filter if the settings define one.
     */
    protected void updateSettingsWithoutPluginsOrLanguageSpecifics(String language, JSONObject settingsJson) throws ESNotConfiguredException, JSONException {
        JSONObject analyzers = settingsJson.getJSONObject(ANALYSIS).getJSONObject(ANALYZER);
        // Defaults to standard when the language cannot be mapped to a locale or has no configured
        // analyzer.
        String analyzer = getI18nAnalyzerForLocale(language);
        if (StringUtils.isNotEmpty(analyzer)) {
            JSONObject i18n = new JSONObject().put("type", analyzer);
            analyzers.put("i18n", i18n);
        }

        String stemmer = getI18nStemmerForLocale(language);
        JSONObject filters = settingsJson.getJSONObject(ANALYSIS).getJSONObject(FILTER);
        // A stemmer written as filter:x gives the stem filter type x, e.g. filter:my_stem gives
        // type my_stem, and drops name. Any other value, english by default, is set as the name.
        if (stemmer.startsWith("filter:")) {
            // this is an ES filter and not an OOTB stemmer
            filters.getJSONObject(I18N_STEM_FILTER).put("type", StringUtils.substringAfterLast(stemmer, "filter:"));
            filters.getJSONObject(I18N_STEM_FILTER).remove("name");
        } else {
            filters.getJSONObject(I18N_STEM_FILTER).put("name", stemmer);
        }
        // With analyzer french, the filter looked for is french_elision; when the settings define
        // it, it is placed into text_base and text_stem.
        String elisionFilter = MessageFormat.format("{0}_elision", analyzer);
        if (filters.has(elisionFilter)) {
            addElisionFilterToAnalyzer(elisionFilter, analyzers, TEXT_BASE);
            addElisionFilterToAnalyzer(elisionFilter, analyzers, TEXT_STEM);
        }
    }

    /**
     * Rebuilds the analyzer's filter array, inserting elisionFilter right after each lowercase
     * entry: lowercase, x becomes lowercase, french_elision, x. A chain without lowercase keeps
     * the same entries, and a missing analyzer is ignored; an analyzer without a filter array
     * raises JSONException.
     */
    private void addElisionFilterToAnalyzer(String elisionFilter, JSONObject analyzers, String analyzerName) throws JSONException {
        if (analyzers.has(analyzerName)) {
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
    }

    /**
     * Maps the language code to a locale and asks ESConfig for the analyzer of that locale's
     * language part; a locale with language fr looks up fr.
     */
    private String getI18nAnalyzerForLocale(String localeString) throws ESNotConfiguredException {
        String analyzer = "standard";
        Locale locale = LanguageCodeConverters.languageCodeToLocale(localeString);
        if (locale != null) {
            String configAnalyzer = getEsConfig().getLanguageAnalyzer(locale.getLanguage());
            if (StringUtils.isNotEmpty(configAnalyzer)) {
                analyzer = configAnalyzer;
            }
        }
        return analyzer;
    }

    /**
     * Same lookup as the analyzer, but for the stemmer, defaulting to english.
     */
    private String getI18nStemmerForLocale(String localeString) throws ESNotConfiguredException {
        String stemmer = "english";
        Locale locale = LanguageCodeConverters.languageCodeToLocale(localeString);
        if (locale != null) {
            String configStemmer = getEsConfig().getLanguageStemmer(locale.getLanguage());
            if (StringUtils.isNotEmpty(configStemmer)) {
                stemmer = configStemmer;
            }
        }
        return stemmer;
    }

    private boolean acceptReference(ExtendedPropertyDefinition definition) {
        return !ESConstants.UNSUPPORTED_REFERENCE_PROPERTY_NAMES.contains(definition.getName());
    }

    /**
     * The configured Elasticsearch prefix followed by two underscores; prefix abc gives abc__.
     */
    protected String getIndicesPrefix() {
        return esSettingsService.getElasticsearchPrefix()+"__";
    }

    /**
     * Returns a new insertion-ordered copy of the configured main resource types, keeping the
     * configured set's iteration order, which getMainResourceNode depends on.
     */
    @Override
    public Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException {
       Set<String> mainResources = new LinkedHashSet<>();
       mainResources.addAll(getEsConfig().getContentIndexedMainResources());
       return mainResources;
    }

    /**
     * Returns the configured set itself, not a copy.
     */
    @Override
    public Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException {
       return getEsConfig().getContentIndexedSubNodes();
    }

    /**
     * Accepts, in order: a node of any configured main resource or sub-node type that is not
     * skipped; a jnt:resource that is not skipped, unless it is named thumbnail or thumbnail2; a
     * jnt:file whose extension is accepted and that is not skipped. No path or site check is done
     * here; the two-argument overload adds those.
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
        if (node.isNodeType("jnt:resource") && !esService.skipIndexationForNode(node, null)) {
            return !StringUtils.equals(node.getName(), "thumbnail") && !StringUtils.equals(node.getName(), "thumbnail2");
        }

        // Files are accepted depending on their extension
        if (node.isNodeType("jnt:file")) {
           return fileExtensionIsAccepted(node) && !esService.skipIndexationForNode(node, null);
        }

        return false;
    }

    /**
     * Type check only; unlike getMainResourceNode, it ignores ESService skipping.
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
     * Main resource mappings get a jgql:globalAll object with keyword jgql:id and jgql:referencer
     * fields plus whatever JSONMappingGenerator.addAllMapping adds. Every mapping gets
     * jgql:fileName and a long jgql:contentLength, matching the fields filled by
     * populateCustomNodeProperties.
     */
    @Override
    public void populateCustomMappingProperties(JSONObject mappingProperties, boolean isMainResource) throws JSONException {
        if(isMainResource) {
            // global ALL field for free text search
            final JSONObject globalAll = new JSONObject();
            globalAll.put("type", "object");
            final JSONObject allProps = new JSONObject();
            allProps.put("jgql:id", JSONMappingGenerator.getFieldMapping("keyword", null, null));
            allProps.put("jgql:referencer", JSONMappingGenerator.getFieldMapping("keyword", null, null));
            JSONMappingGenerator.addAllMapping(allProps);
            globalAll.put("properties", allProps);
            mappingProperties.put("jgql:globalAll", globalAll);
        }

        addFileNameCustomMapping(mappingProperties);

        JSONObject propertyMapping = new JSONObject();
        propertyMapping.put("type","long");
        mappingProperties.put("jgql:contentLength", propertyMapping);


    }

    /**
     * If the node should be indexed, returns its path, or the path of its parent
     * when the node is a jnt:resource.
     */
    @Override
    public Set<String> getNodePathsToIndex(final JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {

        // An accepted jnt:resource maps to its parent's path, and any other accepted node maps to
        // its own path. The result holds at most one path and is empty when the node is not
        // accepted.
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
     * The same configured set that buildIndexMapping converts, so acceptProperty agrees with the
     * generated mapping.
     */
    protected Set<ExtendedPropertyDefinition> getAcceptedMappedNodeTypes() throws ESNotConfiguredException {
        return getEsConfig().getContentMappedNodeTypesAndProperties() ;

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

    public void setTextExtractionService(TextExtractionService textExtractionService) {
        this.textExtractionService = textExtractionService;
    }

    /**
     * Blank text adds nothing; otherwise the trimmed text is stored under
     * jgql:file_language_detection.
     */
    private void addExtractedTextToFileDetection(String extractedText, Map<String, Object> nodeRepresentation) {
        if (StringUtils.isNotBlank(extractedText)) {
            nodeRepresentation.put("jgql:file_language_detection",extractedText.trim());
        }
    }

    /**
     * jgql:fileName is mapped as text with two stored subfields: word_delimited, using the
     * analyzer of that name defined in configureIndexSettings, and keyword, for whole-value
     * matching.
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
     * The rules apply in order. No configured extensions rejects every file. Names ending in .css
     * or .js are rejected even with *. A * entry accepts the rest. Otherwise the name must end
     * with a dot and one configured extension. Matching is case sensitive: pdf accepts report.pdf
     * but not report.PDF, and gz accepts archive.tar.gz.
     */
    private boolean fileExtensionIsAccepted(JCRNodeWrapper node) {
        Set<String> indexedExtensions = esConfig.getIndexedFileExtensions();

        // If list of extension is empty, no file should be indexed.
        if (indexedExtensions.isEmpty()) return false;

        // But we must avoid .css and .js files anyway
        // It's handy to keep Tomcat and Selveno statics out of indexation, but we still don't know where they are located
        // So the best we can do is filter based on the file extension.
        if (node.getName().endsWith(".css") || node.getName().endsWith(".js")) {
            return false;
        }

        // Otherwise, if file extension list is explicitly set with "*", then every file should be indexed.
        if (indexedExtensions.contains("*")) return true;

        // Else, then only file with that extension should be indexed
        return indexedExtensions.stream().anyMatch(ext -> node.getName().endsWith("." + ext));
    }

}
