package org.selveno.modules.augmentedsearch.indexer.builder;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.selveno.modules.augmentedsearch.service.IndexInfo;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contract for a per-index-type builder. Each builder decides which JCR nodes are accepted and
 * which act as main resources, how nodes and properties map to Elasticsearch documents, and how
 * its index is created with mapping and settings.
 */
public interface IndexBuilder {
    /**
     * Returns true if the node should be indexed
     * @param node
     * @param asReference
     * @return
     * @throws RepositoryException
     * @throws ESNotConfiguredException
     */
    boolean isNodeAccepted(JCRNodeWrapper node, boolean asReference) throws RepositoryException, ESNotConfiguredException;

    /**
     * Return true if the node should be indexed as main resource representing the document
     * @param node
     * @return
     * @throws RepositoryException
     * @throws ESNotConfiguredException
     */
    boolean isNodeAMainResource(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException;

    /**
     * From the currentNode (maybe this node, a sub-node, or an ancestor), return the corresponding main-resource node (maybe null)
     *
     * @param currentNode
     */
    JCRNodeWrapper getMainResourceNode(JCRNodeWrapper currentNode) throws ESNotConfiguredException;

    /**
     * populateCustomMappingProperties is intended to add mapping properties that are not part of ESConfig.getProperties()
     * It may be added in the mapping under the appropriate RULES (using the mappingProperties, and parent-child relationship)
     * @param mappingProperties
     * @param isMainResource
     * @throws JSONException
     */
    void populateCustomMappingProperties(JSONObject mappingProperties, boolean isMainResource) throws JSONException;

    /**
     * populateCustomNodeProperties is intended to add node:properties that are not part of ESConfig.getProperties() like internal indexer's properties
     * @param node
     * @param nodeRepresentation
     * @param isMainResource
     * @throws JSONException
     * @throws RepositoryException
     */
    void populateCustomNodeProperties(JCRNodeWrapper node, Map<String, Object> nodeRepresentation, boolean isMainResource) throws JSONException, RepositoryException;

    /**
     * @return the list of node-types for which the same rules acts as node's main resource
     */
    Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException;

    /**
     * @return the list of node-types for which the same rules act as node's sub-node
     */
    Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException;

    /**
     * Return set of nodes path to index when modification are done via "node added"
     * @param node
     * @return
     * @throws ESNotConfiguredException
     */
    Set<String> getNodePathsToIndex(JCRNodeWrapper node)  throws RepositoryException, ESNotConfiguredException;

    /**
     * @return true if child nodes are supported
     */
    boolean isSupportChild() throws ESNotConfiguredException;

    /**
     * Returns true if a property must be handled/included in the mapping creation
     *
     * @param property
     * @return
     */
    boolean acceptProperty(ExtendedPropertyDefinition property) throws ESNotConfiguredException;

    /**
     * Adds the ES-requests needed to update the index, for the current node.
     * @param node
     * @param language
     * @param workspace
     * @param requests
     * @param requestsAfterAdd
     * @throws RepositoryException
     * @throws ESNotConfiguredException
     */
    void addIndexRequests(JCRNodeWrapper node, String language, String workspace, Set<DocWriteRequest<?>> requests, Set<DocWriteRequest<?>> requestsAfterAdd)
            throws RepositoryException, ESNotConfiguredException;


    /**
     * Returns the JSON mapping definition from the configuration,
     * or the default mapping configuration file if none is configured.
     * @return JSONObject mapping (or null)
     */
    JSONObject readMapping();

    /**
     * Build and create the indexes for the given IndexInfo, for language, with mapping & settings
     * @param name
     * @param indexInfo
     * @param createAliases
     * @param client
     */
    void createIndex(String name, IndexInfo indexInfo, boolean createAliases,  RestHighLevelClient client) throws ESNotConfiguredException, IOException, JSONException;


    /**
     * Should we continue processing subnodes if possible
     * @return true if nodes should be indexed in the jcr tree beyond main-resource
     */
    boolean includeSubNodes();
}
