package org.selveno.modules.formfactory.webflow.model;

import java.io.Serializable;
import java.util.List;

/**
 * A validation rule of a field in the legacy web flow form: its title, its options, its node type and the
 * identifier of its node.
 */
public class ValidationField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final List<FieldOption> options;
    private final String nodeType;
    private final String validationFieldJcrId;

    public ValidationField(String title, List<FieldOption> options, String nodeType, String validationFieldJcrId) {
        this.title = title;
        this.options = options;
        this.nodeType = nodeType;
        this.validationFieldJcrId = validationFieldJcrId;
    }

    public String getTitle() {
        return title;
    }

    public List<FieldOption> getOptions() {
        return options;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getValidationFieldJcrId() {
        return validationFieldJcrId;
    }
}
