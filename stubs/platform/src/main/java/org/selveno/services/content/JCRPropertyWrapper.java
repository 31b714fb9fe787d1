/* Stand-in of the platform: a property whose node values are platform nodes. */
package org.selveno.services.content;

import java.util.Arrays;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public interface JCRPropertyWrapper extends Property {

    @Override
    JCRNodeWrapper getNode() throws RepositoryException;

    @Override
    JCRNodeWrapper getParent() throws RepositoryException;

    @Override
    JCRValueWrapper[] getValues() throws RepositoryException;

    /** Appends a value to this multi-valued property. */
    default void addValue(String value) throws RepositoryException {
        addValue(getSession().getValueFactory().createValue(value));
    }

    /** Appends a reference (a weak one when weak is true) to the node. */
    default void addValue(Node node, boolean weak) throws RepositoryException {
        addValue(getSession().getValueFactory().createValue(node, weak));
    }

    private void addValue(Value value) throws RepositoryException {
        Value[] values = Arrays.copyOf(getValues(), getValues().length + 1, Value[].class);
        values[values.length - 1] = value;
        setValue(values);
    }

    @Override
    JCRSessionWrapper getSession() throws RepositoryException;

    @Override
    JCRValueWrapper getValue() throws RepositoryException;

    /** The Jackrabbit property behind this platform property. */
    default Property getRealProperty() {
        return (Property) JCRWrapping.unwrap(this);
    }

    default Value getRealValue() throws RepositoryException {
        return getRealProperty().getValue();
    }

    default Value[] getRealValues() throws RepositoryException {
        return getRealProperty().getValues();
    }
}
