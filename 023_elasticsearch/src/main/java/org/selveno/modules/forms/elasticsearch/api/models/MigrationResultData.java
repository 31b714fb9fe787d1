package org.selveno.modules.forms.elasticsearch.api.models;

import java.util.List;

import org.selveno.services.content.JCRNodeWrapper;

/**
 * One field of a submission read from the JCR for migration: the result field node and its values.
 */
public class MigrationResultData {

    private final JCRNodeWrapper node;
    private final List<String> values;

    public MigrationResultData(JCRNodeWrapper node, List<String> values) {
        this.node = node;
        this.values = values;
    }

    public JCRNodeWrapper getNode() {
        return node;
    }

    public List<String> getValues() {
        return values;
    }
}
