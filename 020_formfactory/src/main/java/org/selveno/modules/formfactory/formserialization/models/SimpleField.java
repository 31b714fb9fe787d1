/*
 * A directive node described by its repository identifier, name and node type, gathering its
 * definition options through the DefinitionOptionInterface methods; only jcrId can be changed
 * after construction.
 */
package org.selveno.modules.formfactory.formserialization.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A validation, logic, prefill or misc directive of a field: its node, name and type, with its definition options.
 */
public class SimpleField implements DefinitionOptionInterface {

    protected String jcrId;
    protected String name;
    protected String nodeType;
    /**
     * Starts empty and is the very list getDefinitionOptions hands out, so adding through that
     * list or through addDefinitionOption changes the same options, in insertion order.
     */
    protected List<DefinitionOption> definitionOptions = new ArrayList<>();

    public SimpleField(String jcrId, String name, String nodeType) {
        this.jcrId = jcrId;
        this.name = name;
        this.nodeType = nodeType;
    }

    public String getJcrId() {
        return jcrId;
    }

    public void setJcrId(String jcrId) {
        this.jcrId = jcrId;
    }

    public String getName() {
        return name;
    }

    public String getNodeType() {
        return nodeType;
    }

    @Override
    public List<DefinitionOption> getDefinitionOptions() {
        return definitionOptions;
    }

    @Override
    public void addDefinitionOption(DefinitionOption definitionOption) {
        definitionOptions.add(definitionOption);
    }
}
