/*
 * Holds a serializable batch of index operations for one workspace, which the JCR and visibility
 * listeners build and then hand to the service in a single call. Each operation pairs an operation
 * type with an optional node path and source path, and the external subclass also carries external
 * data. Operations keep insertion order and can repeat unless the caller checks contains first,
 * which relies on the value-based equals. A followReferences flag, true by default, travels with
 * the batch.
 */
package org.selveno.modules.elasticsearch.indexer.listener;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.selveno.modules.external.ExternalData;

public class ESIndexOperations implements Serializable {

    private static final long serialVersionUID = 6178926322698984907L;

    public enum ESOperationType {
        NODE_INDEX, NODE_REMOVE, NODE_MOVE, ROLE_INDEX, ROLE_REMOVE, LANGUAGE_INDEX, SITE_INDEX, FULL_REINDEX
    }

    public static class ESIndexOperation implements Serializable {
        private static final long serialVersionUID = -3525953451007848573L;

        ESOperationType type;

        String nodePath;

        String sourcePath;

        /**
         * Paths that the shorter constructors leave unset stay null, and equals and hashCode
         * compare them null-safely, so two LANGUAGE_INDEX operations built from a type alone are
         * equal.
         */
        public ESIndexOperation(ESOperationType type, String nodePath, String sourcePath) {
            this.type = type;
            this.nodePath = nodePath;
            this.sourcePath = sourcePath;
        }

        public ESIndexOperation(ESOperationType type, String nodePath) {
            this.type = type;
            this.nodePath = nodePath;
        }

        public ESIndexOperation(ESOperationType type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Exact class comparison means an external operation never equals a plain one that has
            // the same type and paths.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            ESIndexOperation otherOp = (ESIndexOperation) obj;
            return Objects.equal(type, otherOp.type) && Objects.equal(nodePath, otherOp.nodePath)
                    && Objects.equal(sourcePath, otherOp.sourcePath);
        }

        public String getNodePath() {
            return nodePath;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        public ESOperationType getType() {
            return type;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(type, nodePath, sourcePath);
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }
    }

    public static class ESIndexOperationExternal extends ESIndexOperation {
        /**
         * Not part of equals or hashCode, so two external operations with the same type and path
         * are equal whatever data they carry.
         */
        private ExternalData externalData;

        public ESIndexOperationExternal(ESOperationType type, String nodePath, ExternalData externalData) {
            super(type, nodePath);
            this.externalData = externalData;
        }

        public ExternalData getExternalData() {
            return externalData;
        }
    }

    private String workspace;

    /**
     * Kept in insertion order, and getOperations returns this list itself, which the listener
     * reads to skip duplicates before adding.
     */
    private List<ESIndexOperation> operations = new ArrayList<>();

    private boolean followReferences = true;

    public ESIndexOperations(String workspace) {
        this.workspace = workspace;
    }

    /**
     * Leaves workspace null.
     */
    @SuppressWarnings("unused")
    public ESIndexOperations() {
    }

    public void addOperation(ESIndexOperation operation) {
        operations.add(operation);
    }

    public String getWorkspace() {
        return workspace;
    }

    public List<ESIndexOperation> getOperations() {
        return operations;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isEmpty() {
        // A null list also counts as empty.
        return operations == null || operations.isEmpty();
    }

    public boolean isFollowReferences() {
        return followReferences;
    }

    public void setFollowReferences(boolean followReferences) {
        this.followReferences = followReferences;
    }
}
