package org.selveno.modules.elasticsearch.service;

import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.elasticsearch.action.update.UpdateRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.selveno.modules.elasticsearch.ESNotConnectedException;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * Builds one kind of index (content or files): which nodes it takes, their documents and the indices themselves.
 */
public interface IndexBuilder {

    /** The document kind, "jfs:content" or "jfs:file". */
    String getTypeKey();

    /** The start of the names of its indices. */
    String getIndicesPrefix();

    /**
     * Adds the requests that index the node in the write index of this workspace and language: the main resource
     * documents to requests, the updates of a main resource's sub-nodes to requestsAfterAdd.
     */
    void addIndexRequests(JCRNodeWrapper node, String language, String workspace, Set<UpdateRequest> requests,
                          Set<UpdateRequest> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException;

    /** Creates the indices (keys are the physical names), with their aliases when asked. */
    void createIndices(Map<String, IndexInfo> indices, boolean withAliases) throws RepositoryException, ESNotConnectedException, ESNotConfiguredException;

    Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException;

    Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException;

    /** The paths to index when the node changes. */
    Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException;

    /** The main resource the node belongs to (itself for a main resource), or null. */
    JCRNodeWrapper getMainResourceNode(JCRNodeWrapper node) throws ESNotConfiguredException;

    boolean isNodeAccepted(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException;

    void populateCustomMappingProperties(JSONObject mappingProperties, boolean isMainResource) throws JSONException;

    void populateCustomNodeProperties(JCRNodeWrapper node, Map<String, Object> nodeRepresentation, boolean isMainResource) throws JSONException, RepositoryException;

    JSONObject createMapping();
}
