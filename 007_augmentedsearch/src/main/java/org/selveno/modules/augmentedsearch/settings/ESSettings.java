package org.selveno.modules.augmentedsearch.settings;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;

/**
 * JavaBean for augmented search module's configuration.
 *
 */
public class ESSettings implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable after class changes.
     */
    private static final long serialVersionUID = 1413982371861469137L;

    /**
     * Identifier of the Elasticsearch connection
     */
    @NotEmpty
    private String esConnectionId;

    /**
     * Protected, so only subclasses and package code can create instances.
     */
    protected ESSettings() {
    }

    /**
     * Sets the Elasticsearch connection identifier.
     *
     * @param esConnectionId
     *            the Elasticsearch connection identifier to set
     */
    public void setEsConnectionId(final String esConnectionId) {
        // Accepts any value. Null or empty is rejected only when the bean is validated against
        // NotEmpty.
        this.esConnectionId = esConnectionId;
    }

    /**
     * Returns the Elasticsearch connection identifier, if set.
     *
     * @return the Elasticsearch connection identifier, if set
     */
    public String getEsConnectionId() {
        return esConnectionId;
    }

}
