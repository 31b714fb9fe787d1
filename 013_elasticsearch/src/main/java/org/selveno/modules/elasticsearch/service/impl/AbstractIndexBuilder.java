/*
 * Builds Elasticsearch indices and the update requests that fill them. createIndices makes each
 * index with its language's analyzer settings and the mapping from JSONMappingGenerator, which
 * asks the builder for extra fields. For a changed node, addIndexRequests finds its nearest main
 * resource ancestor. It adds one upsert of that ancestor's document, and one scripted update that
 * sets the node's nested entry. The second goes in requestsAfterAdd so that it is sent after the
 * document exists. The text, property and value readers are shared by both documents, and
 * translation properties override the node's own.
 */
package org.selveno.modules.elasticsearch.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.json.JSONException;
import org.json.JSONObject;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.ESConstants;
import org.selveno.modules.elasticsearch.indexer.generator.ACLProcessor;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.modules.elasticsearch.service.IndexBuilder;
import org.selveno.modules.elasticsearch.service.IndexInfo;
import org.selveno.modules.elasticsearch.service.client.ESClientService;
import org.selveno.modules.elasticsearch.settings.ESConfig;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;

/**
 * Base of the index builders. A main resource is one document: its own fields, the text of its sub-nodes
 * (jfs:globalAll) and one nested jfs:nodes entry for itself and for each sub-node, each entry written by the
 * module's update script (replace the entry of that node, or remove those below a path).
 */
public abstract class AbstractIndexBuilder implements IndexBuilder {

    private ESConfig esConfig;
    private ESClientService esClientService;
    private ESService esService;
    private ESSettingsService esSettingsService;

    /** The mapped properties of the nodes of this builder. */
    abstract Set<ExtendedPropertyDefinition> getAcceptedMappedNodeTypes() throws ESNotConfiguredException;

    @Override
    public void createIndices(Map<String, IndexInfo> indices, boolean withAliases) throws ESNotConfiguredException {
        for (Map.Entry<String, IndexInfo> index : indices.entrySet()) {
            // The settings depend on the index's language. The mapping is rebuilt for every index
            // but is the same for all of them.
            String settings = getIndexSettings(index.getValue().getLanguage());
            String mapping = createMapping().toString();
            // doWriteInElasticSearch keeps retrying while there is no connection, so this can wait
            // until a connection appears or the operation is stopped.
            esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Boolean>() {
                @Override
                protected Boolean doInES(TransportClient client) {
                    CreateIndexRequestBuilder request = client.admin().indices().prepareCreate(index.getKey())
                            .setSettings(settings, XContentType.JSON)
                            .addMapping(ESConstants.DOCUMENT_TYPE, mapping, XContentType.JSON);
                    // Without aliases, the index is reachable only by its own name.
                    if (withAliases) {
                        request.addAlias(new Alias(index.getValue().getReadAlias()))
                                .addAlias(new Alias(index.getValue().getWriteAlias()));
                    }
                    // Returns whether the cluster acknowledged the creation.
                    return request.get().isAcknowledged();
                }
            });
        }
    }

    /** The analyzers of an index: i18n (the language's, or standard), path_hierarchy and word_delimited. */
    private String getIndexSettings(String language) throws ESNotConfiguredException {
        // A language with no configured analyzer falls back to the standard analyzer. For example,
        // a null from getLanguageAnalyzer gives "i18n": {"type": "standard"}.
        String languageAnalyzer = esConfig.getLanguageAnalyzer(language);
        try {
            // word_delimited splits on whitespace, then splits the words at case and digit
            // changes, then lowercases them.
            JSONObject analyzers = new JSONObject()
                    .put("i18n", new JSONObject().put("type", languageAnalyzer != null ? languageAnalyzer : "standard"))
                    .put("path_hierarchy", new JSONObject().put("type", "custom").put("tokenizer", "path_hierarchy"))
                    .put("word_delimited", new JSONObject().put("type", "custom").put("tokenizer", "whitespace")
                            .put("filter", new String[] {"word_delimiter", "lowercase"}));
            return new JSONObject().put("analysis", new JSONObject().put("analyzer", analyzers)).toString();
        } catch (JSONException e) {
            throw new SelvenoRuntimeException(e);
        }
    }

    @Override
    public void addIndexRequests(JCRNodeWrapper node, String language, String workspace, Set<UpdateRequest> requests,
                                 Set<UpdateRequest> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        // Requests go to the write alias of this prefix, workspace and language, and only while
        // that alias is one of the service's write indices.
        String index = new IndexInfo(getIndicesPrefix(), workspace, language).getWriteAlias();
        // Nodes outside /sites/, nodes in systemsite and nodes this builder does not accept add no
        // request.
        if (!esService.getWriteIndices().contains(index) || !isInSite(node) || !isNodeAccepted(node)) {
            return;
        }
        // The main resource is checked for the site too, although the node already passed that
        // check.
        JCRNodeWrapper mainResource = getMainResourceNode(node);
        if (mainResource == null || !isInSite(mainResource)) {
            return;
        }
        try {
            // The document replaces the main resource's own fields, and its nested entries stay as
            // they are.
            Map<String, Object> document = getMainResourceDocument(mainResource, language, workspace);
            // The upsert is a copy, so adding jfs:nodes to it does not send an empty list with
            // every update of an existing document. A new document starts with an empty list,
            // which the script can then fill.
            Map<String, Object> upsert = new HashMap<>(document);
            upsert.put("jfs:nodes", new ArrayList<>());
            requests.add(new UpdateRequest(index, ESConstants.DOCUMENT_TYPE, mainResource.getIdentifier()).doc(document).upsert(upsert));
            // The node's entry is sent after the document requests, since the script needs the
            // document to exist; when the node is the main resource, this is its own entry.
            requestsAfterAdd.add(getNodeUpdateRequest(index, mainResource.getIdentifier(), getNodeDocument(node, language, workspace)));
        } catch (JSONException e) {
            throw new RepositoryException(e);
        }
    }

    /** The update of a main resource document that puts (or replaces) the nested entry of one node. */
    private UpdateRequest getNodeUpdateRequest(String index, String mainResourceId, Map<String, Object> node) {
        Map<String, Object> params = new HashMap<>();
        params.put("node", node);
        // Several entries of one main resource can be updated at the same time, so version
        // conflicts are retried esService.getRetryOnConflict() times. The script receives the
        // entry as params.node.
        return new UpdateRequest(index, ESConstants.DOCUMENT_TYPE, mainResourceId).retryOnConflict(esService.getRetryOnConflict())
                .script(new Script(ScriptType.INLINE, "painless", esSettingsService.getUpdateScript(), params));
    }

    private static boolean isInSite(JCRNodeWrapper node) {
        // The trailing slash excludes paths such as /sitesx. A path under systemsite, such as
        // /sites/systemsite/home, gives that site key and is excluded.
        return node.getPath().startsWith("/sites/") && !"systemsite".equals(JCRContentUtils.getSiteKey(node.getPath()));
    }

    private boolean isOfType(JCRNodeWrapper node, Set<String> types) throws RepositoryException {
        for (String type : types) {
            if (node.isNodeType(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JCRNodeWrapper getMainResourceNode(JCRNodeWrapper node) throws ESNotConfiguredException {
        try {
            Set<String> mainResourceTypes = getIndexedMainResourceNodeTypes();
            // The walk stops above depth 2, so the site node (depth 2, for example /sites/acme) is
            // never a main resource. For /sites/acme/home/intro it checks intro (4), then home
            // (3), and returns the nearest match, which is the node itself when it has a main
            // resource type.
            for (JCRNodeWrapper current = node; current.getDepth() > 2; current = current.getParent()) {
                if (isOfType(current, mainResourceTypes)) {
                    return current;
                }
            }
            // Null when no ancestor below the site has an indexed main resource type;
            // addIndexRequests then adds nothing.
            return null;
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }
    }

    private Map<String, Object> getMainResourceDocument(JCRNodeWrapper node, String language, String workspace) throws RepositoryException, ESNotConfiguredException, JSONException {
        Map<String, Object> document = getSystemFields(node, workspace);
        document.put("jfs:originSite", JCRContentUtils.getSiteKey(node.getPath()));
        // jfs:readable is always true in the documents built here.
        document.put("jfs:readable", true);
        document.put("jfs:all", getText(node, language));
        populateCustomNodeProperties(node, document, true);
        StringBuilder all = new StringBuilder();
        // The text of the main resource and its sub-nodes is collected into one string;
        // jfs:globalAll carries it next to the main resource's id.
        collectSubNodesText(node, language, all, true);
        Map<String, Object> globalAll = new HashMap<>();
        globalAll.put("jfs:id", node.getIdentifier());
        globalAll.put("jfs:all", all.toString().trim());
        document.put("jfs:globalAll", globalAll);
        return document;
    }

    private void collectSubNodesText(JCRNodeWrapper node, String language, StringBuilder all, boolean mainResource) throws RepositoryException, ESNotConfiguredException {
        // The main resource itself is always included. Below it, a nested main resource, or a node
        // that is not an indexed sub-node type, is skipped together with its whole subtree. For
        // example, a page under a page contributes none of its text to the parent's jfs:globalAll.
        if (!mainResource && (isOfType(node, getIndexedMainResourceNodeTypes()) || !isOfType(node, getIndexedSubNodeTypes()))) {
            return;
        }
        all.append(' ').append(getText(node, language));
        for (NodeIterator children = node.getNodes(); children.hasNext();) {
            JCRNodeWrapper child = (JCRNodeWrapper) children.nextNode();
            // Translation nodes are skipped as children because getProperties already merges the
            // translation of the current language into the text.
            if (!child.getName().startsWith("j:translation_")) {
                collectSubNodesText(child, language, all, false);
            }
        }
    }

    /** The nested entry of a node (the main resource has one too): its representation as a sub-node. */
    private Map<String, Object> getNodeDocument(JCRNodeWrapper node, String language, String workspace) throws RepositoryException, ESNotConfiguredException, JSONException {
        Map<String, Object> document = getSystemFields(node, workspace);
        Map<String, Property> properties = getProperties(node, language);
        // Known properties are set first and mapped properties after them, so a field written by
        // both takes the mapped property's value.
        for (Map.Entry<String, String> known : ESConstants.KNOWN_PROPERTY_TO_FIELD_MAPPINGS.entrySet()) {
            if (properties.containsKey(known.getKey())) {
                document.put(known.getValue(), getValue(properties.get(known.getKey())));
            }
        }
        for (ExtendedPropertyDefinition definition : getAcceptedMappedNodeTypes()) {
            Property property = properties.get(definition.getName());
            // A property counts only when the node is of the definition's declaring type, so a
            // property of the same name from another type is not mapped under this field.
            if (property != null && node.isNodeType(definition.getDeclaringNodeType().getName())) {
                document.put(Utils.getPropertyFieldName(definition.getName()), getValue(property));
            }
        }
        document.put("jfs:all", getText(node, language));
        // The builder's nested fields come last and can replace any of the fields above.
        populateCustomNodeProperties(node, document, false);
        return document;
    }

    private Map<String, Object> getSystemFields(JCRNodeWrapper node, String workspace) throws RepositoryException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("jfs:id", node.getIdentifier());
        fields.put("jfs:nodeType", node.getPrimaryNodeType().getName());
        fields.put("jfs:nodePath", node.getPath());
        fields.put("jfs:parentPath", node.getParent().getPath());
        // The ACL holds the reader paths that getReaderPaths returns for this node, keeping only
        // roles whose workspaces include the one being indexed.
        fields.put("jfs:acl", new ArrayList<>(ACLProcessor.getReaderPaths(node, role -> esService.getWorkspacesForReaderRole(role).contains(workspace))));
        // Each pair maps a repository property to its index field. A field is set only when the
        // node has that property, and always as the property's string form.
        String[][] system = {{"jcr:created", "jfs:created"}, {"jcr:lastModified", "jfs:lastModified"},
                {"jcr:createdBy", "jfs:createdBy"}, {"jcr:lastModifiedBy", "jfs:lastModifiedBy"},
                {"j:lastPublished", "jfs:lastPublished"}, {"j:lastPublishedBy", "jfs:lastPublishedBy"}};
        for (String[] field : system) {
            if (node.hasProperty(field[0])) {
                fields.put(field[1], node.getProperty(field[0]).getString());
            }
        }
        return fields;
    }

    /** The node's properties, those of its translation in the language (j:translation_&lt;language&gt;) winning. */
    private static Map<String, Property> getProperties(JCRNodeWrapper node, String language) throws RepositoryException {
        // LinkedHashMap keeps the node's property order. Translation properties are put after the
        // node's own, so a property with the same name is replaced but keeps its first position.
        Map<String, Property> properties = new LinkedHashMap<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            properties.put(property.getName(), property);
        }
        if (node.hasNode("j:translation_" + language)) {
            for (PropertyIterator it = node.getNode("j:translation_" + language).getProperties(); it.hasNext();) {
                Property property = it.nextProperty();
                // The translation node's own jcr: properties, such as jcr:primaryType, are kept
                // out, except jcr:title and jcr:description. The node's type therefore stays its
                // own, while the translated title replaces the untranslated one.
                if (!property.getName().startsWith("jcr:") || property.getName().equals("jcr:title") || property.getName().equals("jcr:description")) {
                    properties.put(property.getName(), property);
                }
            }
        }
        return properties;
    }

    /** The text of the node: its string properties but the system ones (jcr:title and jcr:description count). */
    private static String getText(JCRNodeWrapper node, String language) throws RepositoryException {
        StringBuilder text = new StringBuilder();
        for (Property property : getProperties(node, language).values()) {
            String name = property.getName();
            // A name starting with jcr: or j: is left out unless it is one of the four listed. For
            // example, jcr:title 'Home' counts, and j:languages does not.
            boolean system = (name.startsWith("jcr:") || name.startsWith("j:")) && !name.equals("jcr:title") && !name.equals("jcr:description")
                    && !name.equals("j:keywords") && !name.equals("j:tagList");
            // Only STRING properties count; numbers, dates, booleans and references add no text.
            if (!system && property.getType() == PropertyType.STRING) {
                // Each value of a multi-valued property is appended, separated by a space.
                for (Value value : property.isMultiple() ? property.getValues() : new Value[] {property.getValue()}) {
                    text.append(' ').append(value.getString());
                }
            }
        }
        // The trim removes the leading space from the first append; a node with no text gives an
        // empty string.
        return text.toString().trim();
    }

    private static Object getValue(Property property) throws RepositoryException {
        // A multi-valued property becomes a list of converted values, which may be empty.
        if (property.isMultiple()) {
            List<Object> values = new ArrayList<>();
            for (Value value : property.getValues()) {
                values.add(getValue(value));
            }
            return values;
        }
        return getValue(property.getValue());
    }

    private static Object getValue(Value value) throws RepositoryException {
        // LONG gives a long, DOUBLE and DECIMAL give a double, and BOOLEAN gives a boolean. Every
        // other type, dates and references included, is sent as its string form.
        switch (value.getType()) {
            case PropertyType.LONG:
                return value.getLong();
            case PropertyType.DOUBLE:
            case PropertyType.DECIMAL:
                return value.getDouble();
            case PropertyType.BOOLEAN:
                return value.getBoolean();
            default:
                return value.getString();
        }
    }

    /**
     * Gives subclasses the configuration that the private field holds.
     */
    protected ESConfig getEsConfig() {
        return esConfig;
    }

    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    public void setEsService(ESService esService) {
        this.esService = esService;
    }

    public void setEsSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }
}
