/* Stand-in of the platform: a query result whose nodes are platform nodes. */
package org.selveno.services.query;

import javax.jcr.RepositoryException;
import javax.jcr.query.QueryResult;

import org.selveno.services.content.JCRNodeIteratorWrapper;

public interface QueryResultWrapper extends QueryResult {

    @Override
    JCRNodeIteratorWrapper getNodes() throws RepositoryException;
}
