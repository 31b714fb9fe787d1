/*
 * Lets Action and Field receive definition options through one shared type.
 */
package org.selveno.modules.formfactory.formserialization.models;

import java.util.List;

public interface DefinitionOptionInterface {
    List<DefinitionOption> getDefinitionOptions();

    void addDefinitionOption(DefinitionOption definitionOption);
}
