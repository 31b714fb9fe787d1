/*
 * Serializable holder for search provider settings: the selected connection id, a set of connector
 * keys, and a count of pending indexation operations. Hibernate Validator's NotEmpty constraint
 * requires the connection id to be non-null and non-empty when the object is validated. The only
 * constructor is protected, so instances come from subclasses or code in the same package.
 */
package org.selveno.modules.elasticsearch.settings;

import java.io.Serializable;
import java.util.Set;

import org.hibernate.validator.constraints.NotEmpty;

public class ESSettings implements Serializable {

    private static final long serialVersionUID = 1413982371861469137L;

    @NotEmpty
    private String esConnectionId;
    private Set<String> availableESConnectorKeys;
    private int pendingIndexationOperations;

    protected ESSettings() {
    }

    public void setEsConnectionId(String esConnectionId) {
        this.esConnectionId = esConnectionId;
    }

    public String getEsConnectionId() {
        return esConnectionId;
    }

    public Set<String> getAvailableESConnectorKeys() {
        return availableESConnectorKeys;
    }

    public void setAvailableESConnectorKeys(Set<String> availableESConnectorKeys) {
        this.availableESConnectorKeys = availableESConnectorKeys;
    }

    public int getPendingIndexationOperations() {
        return pendingIndexationOperations;
    }

    public void setPendingIndexationOperations(int pendingIndexationOperations) {
        this.pendingIndexationOperations = pendingIndexationOperations;
    }
}
