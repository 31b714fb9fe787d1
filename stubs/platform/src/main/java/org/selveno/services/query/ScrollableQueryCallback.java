/* Stand-in of the platform: what a scrollable query does with each step of its results. */
package org.selveno.services.query;

import javax.jcr.RepositoryException;
import javax.jcr.query.QueryResult;

public abstract class ScrollableQueryCallback<T> {

    /** The results of the current step. */
    protected QueryResult stepResult;

    /** Handles stepResult; false stops the scrolling. */
    public abstract boolean scroll() throws RepositoryException;

    protected abstract T getResult();
}
