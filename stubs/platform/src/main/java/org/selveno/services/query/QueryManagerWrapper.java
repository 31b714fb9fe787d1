/* Stand-in of the platform: the query manager of a workspace. */
package org.selveno.services.query;

import javax.jcr.RepositoryException;
import javax.jcr.query.QueryManager;

public interface QueryManagerWrapper extends QueryManager {

    @Override
    QueryWrapper createQuery(String statement, String language) throws RepositoryException;
}
