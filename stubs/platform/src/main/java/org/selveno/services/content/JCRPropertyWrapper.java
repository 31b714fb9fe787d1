/* Stand-in of the platform: a property whose node values are platform nodes. */
package org.selveno.services.content;

import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public interface JCRPropertyWrapper extends Property {

    @Override
    JCRNodeWrapper getNode() throws RepositoryException;

    @Override
    JCRValueWrapper[] getValues() throws RepositoryException;

    @Override
    JCRNodeWrapper getParent() throws RepositoryException;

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
