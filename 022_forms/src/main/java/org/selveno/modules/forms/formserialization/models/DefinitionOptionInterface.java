/*
 * Shared by Action and Field to read and append definition options.
 */
package org.selveno.modules.forms.formserialization.models;

import java.util.List;

public interface DefinitionOptionInterface {
    public List<DefinitionOption> getDefinitionOptions();
    public void addDefinitionOption(DefinitionOption definitionOption);
}
