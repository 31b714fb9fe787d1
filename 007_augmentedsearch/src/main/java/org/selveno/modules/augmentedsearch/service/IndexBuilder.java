package org.selveno.modules.augmentedsearch.service;

import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.elasticsearch.action.DocWriteRequest;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods that are implemented in index builders.
 */
public interface IndexBuilder {

    /**
     * Create the indices described by the given map.
     *
     * @param indexInfoMap   the indices to create
     * @param createAliases whether the read and write aliases are created with the indices
     */
    void createIndices(Map<String, IndexInfo> indexInfoMap, boolean createAliases)
            throws RepositoryException, ESNotConnectedException, ESNotConfiguredException;

    /**
     * Check if the node is accepted for indexation, either as a "main-resource" or as a "sub-node".
     * Note: a node can be both main-resource and sub-node.
     */
    boolean isNodeAccepted(JCRNodeWrapper node, boolean asReference)
            throws RepositoryException, ESNotConfiguredException;

    /**
     * Check if incoming node is a "main-resource".
     *
     * @return true is the node is a "main-resource".
     */
    boolean isNodeAMainResource(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException;

    /**
     * Return the main-resource node associated to the incoming node
     */
    JCRNodeWrapper getMainResourceNode(JCRNodeWrapper node) throws ESNotConfiguredException;

    /**
     * Add custom properties to the incoming mapping. The mapping will be used later to create the index.
     */
    void populateCustomMappingProperties(JSONObject propertiesAsJSON, boolean isMainResource)
            throws JSONException;

    /**
     * Add custom properties to the incoming JSON node.
     *
     * @param node           the scanned node
     * @param propertiesJSON the JSON node to be modified
     */
    void populateCustomNodeProperties(JCRNodeWrapper node, Map<String, Object> propertiesJSON,
                                      boolean isMainResource) throws JSONException, RepositoryException;

    /**
     * Get the prefix to use to build index names.
     */
    String getIndicesPrefix();

    /**
     * Return the list of main resources node types that must be indexed.
     */
    Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException;

    /**
     * Return the list of sub-node types to be indexed.
     * A sub-node is a node that is loaded from an "indexed" main-resource.
     */
    Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException;

    /**
     * Return the paths to scan during indexation.
     */
    Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException;

    /**
     * Whether children are supported during indexing.
     */
    boolean isSupportChild() throws ESNotConfiguredException;

    /**
     * Check if the property is accepted for indexation.
     */
    boolean acceptProperty(ExtendedPropertyDefinition propertyDefinition) throws ESNotConfiguredException;

    /**
     * Add write-requests for current node, according to its type.
     *
     * @param node the JCR node
     */
    void addIndexRequests(JCRNodeWrapper node, String language, String workspace,
                          Set<DocWriteRequest<?>> mainResourceRequestSet,
                          Set<DocWriteRequest<?>> subNodeRequestSet)
            throws RepositoryException, ESNotConfiguredException;

    /**
     * This method has no description, unlike the rest of this contract. Its signature takes a JSON
     * object and an ESConstants.IndexType and returns a JSONObject. Anything beyond that depends
     * on each implementation. Callers should not assume whether the argument object is modified.
     */
    JSONObject getMapping(JSONObject jsonObject, ESConstants.IndexType indexType);
}
