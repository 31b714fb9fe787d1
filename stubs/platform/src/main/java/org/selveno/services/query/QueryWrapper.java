/* Stand-in of the platform: a query. */
package org.selveno.services.query;

import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

public interface QueryWrapper extends Query {

    @Override
    QueryResultWrapper execute() throws RepositoryException;
}
