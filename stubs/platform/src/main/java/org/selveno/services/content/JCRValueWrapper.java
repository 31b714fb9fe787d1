/* Stand-in of the platform: a property value. */
package org.selveno.services.content;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

public interface JCRValueWrapper extends Value {

    /** The node a reference value points at, in the session the value was read in. */
    JCRNodeWrapper getNode() throws RepositoryException;
}
