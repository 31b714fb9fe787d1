/*
 * Collects the index operations for one workspace, keeping each distinct operation once and in the
 * order it was first added. Each operation holds a type and an optional node path and source path;
 * getSiteKey derives the site from the node path. The batch carries its own siteKey and a
 * followReferences flag, which defaults to true, for the code that runs the operations.
 */
package org.selveno.modules.augmentedsearch.indexer.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.external.ExternalData;

/**
 * The index operations gathered for one workspace (from one batch of JCR events, a job or an admin request).
 */
public class ESIndexOperations {

    public enum ESOperationType {
        NODE_INDEX, NODE_REMOVE, NODE_MOVE, ROLE_INDEX, ROLE_REMOVE, SITE_INDEX, LANGUAGE_INDEX, FULL_REINDEX,
        FULL_WORKSPACE_REINDEX, TREE_INDEX, CATEGORY_REINDEX, CONDITIONAL_NODE_INDEX
    }

    private final String workspace;
    private final List<ESIndexOperation> operations = new ArrayList<>();
    /**
     * True unless a caller turns it off.
     */
    private boolean followReferences = true;
    private String siteKey;

    public ESIndexOperations(String workspace) {
        this.workspace = workspace;
    }

    /**
     * An operation equal to one already held is not added twice.
     */
    public void addOperation(ESIndexOperation operation) {
        // Duplicates are found by a linear scan using equals on type, node path and source path;
        // the uuid is ignored, so of two operations differing only in uuid, the first one added is
        // kept.
        if (!operations.contains(operation)) {
            operations.add(operation);
        }
    }

    public List<ESIndexOperation> getOperations() {
        // The live list is returned, so adding to it directly bypasses the duplicate check.
        return operations;
    }

    public boolean isEmpty() {
        return operations.isEmpty();
    }

    public String getWorkspace() {
        return workspace;
    }

    public String getSiteKey() {
        return siteKey;
    }

    public void setSiteKey(String siteKey) {
        this.siteKey = siteKey;
    }

    public boolean isFollowReferences() {
        return followReferences;
    }

    public void setFollowReferences(boolean followReferences) {
        this.followReferences = followReferences;
    }

    public static class ESIndexOperation {
        private final ESOperationType type;
        private final String nodePath;
        private final String sourcePath;
        private String uuid;

        public ESIndexOperation(ESOperationType type) {
            this(type, null, null);
        }

        public ESIndexOperation(ESOperationType type, String nodePath) {
            this(type, nodePath, null);
        }

        public ESIndexOperation(ESOperationType type, String nodePath, String sourcePath) {
            this.type = type;
            this.nodePath = nodePath;
            this.sourcePath = sourcePath;
        }

        public ESOperationType getType() {
            return type;
        }

        public String getNodePath() {
            return nodePath;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        /**
         * The key of the site the node lies in (/sites/&lt;key&gt;/...), or null.
         */
        public String getSiteKey() {
            // Example: "/sites/acme/home" gives "acme", "/sites/acme" gives "acme", and "/sites/"
            // gives an empty key.
            if (nodePath == null || !nodePath.startsWith("/sites/")) {
                return null;
            }
            return StringUtils.substringBefore(nodePath.substring("/sites/".length()), "/");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ESIndexOperation that = (ESIndexOperation) o;
            // uuid takes no part in equality, matching hashCode below.
            return type == that.type && Objects.equals(nodePath, that.nodePath) && Objects.equals(sourcePath, that.sourcePath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, nodePath, sourcePath);
        }
    }

    /**
     * Equality comes from the base class: its getClass check keeps this type apart from a plain
     * operation, but two external operations with the same type and path are equal whatever their
     * external data, so the second one is not added.
     */
    public static class ESIndexOperationExternal extends ESIndexOperation {
        private final ExternalData externalData;

        public ESIndexOperationExternal(ESOperationType type, String nodePath, ExternalData externalData) {
            super(type, nodePath);
            this.externalData = externalData;
        }

        public ExternalData getExternalData() {
            return externalData;
        }
    }
}
