/* Stand-in of the platform: work done in a content session. */
package org.selveno.services.content;

import javax.jcr.RepositoryException;

public interface JCRCallback<T> {

    T doInJCR(JCRSessionWrapper session) throws RepositoryException;
}
