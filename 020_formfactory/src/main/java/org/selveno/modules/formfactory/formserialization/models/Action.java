/*
 * Holds one action's JCR id and node type together with its list of definition options. Jackson
 * writes and reads it only through the custom Action serializer and deserializer named in the
 * annotations. The option list starts empty and grows through addDefinitionOption, so code that
 * knows only DefinitionOptionInterface can fill actions and fields alike.
 */
package org.selveno.modules.formfactory.formserialization.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.formfactory.formserialization.serialization.CustomActionDeserializer;
import org.selveno.modules.formfactory.formserialization.serialization.CustomActionSerializer;

// Serialization
@JsonSerialize(using = CustomActionSerializer.class)

// Deserialization
@JsonDeserialize(using = CustomActionDeserializer.class)
public class Action implements DefinitionOptionInterface {
    //ID of the action JCR node
    private String jcrId;

    //Node type of the action JCR node
    private String nodeType;

    /**
     * Set to an empty list by the constructor, so adding works at once; after
     * setDefinitionOptions(null), addDefinitionOption throws NullPointerException.
     */
    private List<DefinitionOption> definitionOptions;

    public Action(String jcrId, String nodeType) {
        this.jcrId = jcrId;
        this.nodeType = nodeType;
        this.definitionOptions = new ArrayList<DefinitionOption>();
    }

    public String getJcrId() {
        return jcrId;
    }

    public void setJcrId(String jcrId) {
        this.jcrId = jcrId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Returns the stored list itself, so a caller's changes show in this action.
     */
    public List<DefinitionOption> getDefinitionOptions() {
        return definitionOptions;
    }

    public void setDefinitionOptions(List<DefinitionOption> definitionOptions) {
        this.definitionOptions = definitionOptions;
    }

    public void addDefinitionOption(DefinitionOption definitionOption) {
        this.definitionOptions.add(definitionOption);
    }
}
