package org.selveno.modules.formfactory.model;

import java.util.List;

/**
 * The form definitions (inputs, validations, actions ...) that the module offers, as the legacy web flow's form
 * editor lists them: the paths of their nodes.
 */
public class SnippetsDefinition {

    private final List<String> definitions;

    public SnippetsDefinition(List<String> definitions) {
        this.definitions = definitions;
    }

    public List<String> getDefinitions() {
        return definitions;
    }
}
