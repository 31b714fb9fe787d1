/*
 * Decides which repository nodes go into the content indices, and shapes their mappings and
 * documents. A node qualifies when it is of any configured main-resource or sub-node type, and it
 * is then indexed under its own path. The type lists and mapped properties come from the ESConfig
 * returned by getEsConfig, whose list getters throw ESNotConfiguredException until a configuration
 * has been loaded. Main-resource mappings gain a jfs:globalAll object, and every document is
 * tagged with an HTML content type. A separately set list of node types can be queried to skip
 * sub-types while building main-resource representations.
 */
package org.selveno.modules.elasticsearch.service.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.apache.commons.lang.StringUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.indexer.generator.JSONMappingGenerator;
import org.selveno.modules.elasticsearch.settings.ESConfig;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentIndexBuilder extends AbstractIndexBuilder {

    private static Logger logger = LoggerFactory.getLogger(ContentIndexBuilder.class);

    /**
     * Empty until the setter runs, so isSkippedSubTypeInMainResourceTypes answers false for every
     * type by default.
     */
    private Set<String> skippedSubTypesInMainResourceTypes = Collections.emptySet();

    @Override
    public String getTypeKey() {
        return "jfs:content";
    }

    @Override
    public String getIndicesPrefix() {
        // With a configured prefix "dx" this yields "dx__content__".
        return getEsConfig().getIndicesPrefix() + "__" + "content" + "__";
    }

    @Override
    public Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException {
        // Copied into a new HashSet, so callers may modify the result without altering the
        // configuration's set.
        return new HashSet<>(getEsConfig().getContentIndexedMainResources());
    }

    @Override
    public Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException {
        return getEsConfig().getContentIndexedSubNodes();
    }

    @Override
    public boolean isNodeAccepted(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        // Union of both lists, rebuilt on every call; a type present in both lists is checked
        // once.
        Set<String> listOfTypes = new HashSet<>();
        listOfTypes.addAll(getIndexedMainResourceNodeTypes());
        listOfTypes.addAll(getIndexedSubNodeTypes());
        boolean accepted = false;
        // Stops at the first type the node matches; with both lists empty no type is tested and
        // the node is rejected.
        for (String type : listOfTypes) {
            accepted = node.isNodeType(type);
            if (accepted) {
                break;
            }
        }
        return accepted;
    }

    @Override
    public void populateCustomMappingProperties(JSONObject mappingProperties, boolean isMainResource) throws JSONException {
        // Sub-node mappings get nothing extra; only main resources carry jfs:globalAll, whose
        // properties are the jfs:id and jfs:referencer keyword fields plus whatever
        // JSONMappingGenerator.addAllMapping adds.
        if (isMainResource) {
            JSONObject globalAll = new JSONObject();
            globalAll.put("type", "object");
            JSONObject allProps = new JSONObject();
            allProps.put("jfs:id", JSONMappingGenerator.getFieldMapping("keyword", null, null));
            allProps.put("jfs:referencer", JSONMappingGenerator.getFieldMapping("keyword", null, null));
            JSONMappingGenerator.addAllMapping(allProps);
            globalAll.put("properties", allProps);
            mappingProperties.put("jfs:globalAll", globalAll);
        }
    }

    @Override
    public Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        Set<String> paths = new HashSet<>();
        // Returns either an empty set or a set holding only the node's own path.
        if (isNodeAccepted(node)) {
            paths.add(node.getPath());
        }
        return paths;
    }

    @Override
    Set<ExtendedPropertyDefinition> getAcceptedMappedNodeTypes() throws ESNotConfiguredException {
        return getEsConfig().getContentMappedNodeTypesAndProperties();
    }

    @Override
    public JSONObject createMapping() {
        try {
            ESConfig esConfig = getEsConfig();
            return JSONMappingGenerator.convert(esConfig.getContentMappedNodeTypesAndProperties(), true, this);
        } catch (NoSuchNodeTypeException | ESNotConfiguredException | JSONException e) {
            logger.error("unable to create mapping", e);
            throw new SelvenoRuntimeException(e);
        }
    }

    @Override
    public void populateCustomNodeProperties(JCRNodeWrapper node, Map<String, Object> nodeRepresentation, boolean isMainResource) throws JSONException, RepositoryException {
        // Applies to every accepted node, main resource or not, whatever the node's actual data.
        nodeRepresentation.put("jfs:contentType", "text/html");
    }

    /**
     * Sets the list of node types (as a comma-separated String) which will be skipped when building node representation for main resources.
     *
     * @param skippedSubTypesInMainResourceTypes a list of node types (as a comma-separated String)
     */
    public void setSkippedSubTypesInMainResourceTypes(String skippedSubTypesInMainResourceTypes) {
        this.skippedSubTypesInMainResourceTypes = new HashSet<>();
        if (skippedSubTypesInMainResourceTypes != null) {
            // StringUtils.split treats each character of ", " as a separator and drops empty
            // tokens, so "jnt:a, jnt:b,,jnt:c" gives jnt:a, jnt:b and jnt:c; each call replaces
            // the previous set rather than adding to it.
            String[] nodeTypes = StringUtils.split(skippedSubTypesInMainResourceTypes, ", ");
            if (nodeTypes != null) {
                Collections.addAll(this.skippedSubTypesInMainResourceTypes, nodeTypes);
            }
        }
    }

    /**
     * Tests if the specified subType is a type that must be skipped when building the representation of a main resource.
     *
     * @param subType the extended node type to test
     * @return <code>true</code> if the specified node type must be skipped; <code>false</code> otherwise
     */
    public boolean isSkippedSubTypeInMainResourceTypes(ExtendedNodeType subType) {
        // Uses isNodeType, so a subtype of a listed type is skipped too; returns on the first
        // match.
        for (String type : skippedSubTypesInMainResourceTypes) {
            if (subType.isNodeType(type)) {
                return true;
            }
        }
        return false;
    }
}
