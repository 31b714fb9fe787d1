package org.selveno.modules.elasticsearch.indexer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The JSON mapping object holds the mapping and related indexes once the node has been converted.
 */
public class JSONMapping {

    /**
     * Null when mapping generation failed.
     */
    private final String mapping;

    private final String nodeType;

    /**
     * A set, so adding the same index twice has no effect. getIndices returns this live set.
     */
    private final Set<String> indices = new HashSet<>(17);

    public JSONMapping(String mapping, String nodeType) {
        this.mapping = mapping;
        this.nodeType = nodeType;
    }

    /**
     *
     * @return the ElasticSearch mapping of this JSONMapping object
     */
    public String getMapping() {
        return mapping;
    }

    /**
     *
     * @return the node type of this JSONMapping
     */
    public String getNodeType() {
        return nodeType;
    }

    /**
     * Add indices to this JSONMapping object
     *
     * @param indexNames the names of the indices to add
     */
    public void addIndex(String... indexNames) {
        Collections.addAll(indices, indexNames);
    }

    /**
     *
     * @return a set containing all the indices associated with this JSON mapping.
     */
    public Set<String> getIndices() {
        return indices;
    }
}
