/*
 * Pairs a list of callback names with a displayTemplates flag. The custom Jackson classes named in
 * the annotations serialize and deserialize it.
 */
package org.selveno.modules.forms.formserialization.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.selveno.modules.forms.formserialization.serialization.CustomCallbacksDeserializer;
import org.selveno.modules.forms.formserialization.serialization.CustomCallbacksSerializer;

@JsonSerialize(using = CustomCallbacksSerializer.class)
@JsonDeserialize(using = CustomCallbacksDeserializer.class)
public class Callbacks {

    private List<String> callbacks;
    private boolean displayTemplates;

    /**
     * This constructor leaves callbacks null, so getCallbacks returns null rather than an empty
     * list until setCallbacks is called.
     */
    public Callbacks(boolean displayTemplates) {
        this.displayTemplates = displayTemplates;
    }

    /**
     * Keeps the caller's list by reference, so later changes made through that list show up here.
     */
    public Callbacks(List<String> callbacks, boolean displayTemplates) {
        this.callbacks = callbacks;
        this.displayTemplates = displayTemplates;
    }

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
