/* Stand-in of the platform: a property whose node values are platform nodes. */
package org.selveno.services.content;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

public interface JCRPropertyWrapper extends Property {

    @Override
    JCRNodeWrapper getNode() throws RepositoryException;

    @Override
    JCRValueWrapper[] getValues() throws RepositoryException;

    @Override
    JCRNodeWrapper getParent() throws RepositoryException;
}
