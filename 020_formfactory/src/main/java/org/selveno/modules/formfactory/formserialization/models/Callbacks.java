/*
 * Pairs a list of callback names with a displayTemplates flag, and is written and read only by the
 * custom Callbacks serializer and deserializer named in the annotations.
 */
package org.selveno.modules.formfactory.formserialization.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.selveno.modules.formfactory.formserialization.serialization.CustomCallbacksDeserializer;
import org.selveno.modules.formfactory.formserialization.serialization.CustomCallbacksSerializer;

// Serialization
@JsonSerialize(using = CustomCallbacksSerializer.class)

// Deserialization
@JsonDeserialize(using = CustomCallbacksDeserializer.class)
public class Callbacks {
    private List<String> callbacks;

    /**
     * Leaves callbacks null, so readers of getCallbacks must handle null.
     */
    public Callbacks(boolean displayTemplates) {
        this.displayTemplates = displayTemplates;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show here.
     */
    public Callbacks(List<String> callbacks, boolean displayTemplates) {
        this.callbacks = callbacks;
        this.displayTemplates = displayTemplates;
    }

    private boolean displayTemplates;

    public List<String> getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(List<String> callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isDisplayTemplates() {
        return displayTemplates;
    }

    public void setDisplayTemplates(boolean displayTemplates) {
        this.displayTemplates = displayTemplates;
    }
}
