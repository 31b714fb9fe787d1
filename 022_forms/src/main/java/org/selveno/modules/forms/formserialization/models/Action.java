/*
 * Describes a form action by its JCR identifier and node type, plus its definition options. The
 * custom Jackson classes named in the annotations control its JSON form, and it shares the
 * definition-option contract with Field.
 */
package org.selveno.modules.forms.formserialization.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.forms.formserialization.serialization.CustomActionDeserializer;
import org.selveno.modules.forms.formserialization.serialization.CustomActionSerializer;

@JsonSerialize(using = CustomActionSerializer.class)
@JsonDeserialize(using = CustomActionDeserializer.class)
public class Action implements DefinitionOptionInterface {

    private String jcrId;
    private String nodeType;

    /**
     * Created empty in the constructor, so addDefinitionOption works on a new instance without any
     * set call.
     */
    private List<DefinitionOption> definitionOptions;

    public Action(String jcrId, String nodeType) {
        this.jcrId = jcrId;
        this.nodeType = nodeType;
        this.definitionOptions = new ArrayList<>();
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

    @Override
    public List<DefinitionOption> getDefinitionOptions() {
        return definitionOptions;
    }

    /**
     * Replaces the list by reference. If null is passed, a later addDefinitionOption throws
     * NullPointerException, since add does not recreate the list.
     */
    public void setDefinitionOptions(List<DefinitionOption> definitionOptions) {
        this.definitionOptions = definitionOptions;
    }

    @Override
    public void addDefinitionOption(DefinitionOption definitionOption) {
        this.definitionOptions.add(definitionOption);
    }
}
