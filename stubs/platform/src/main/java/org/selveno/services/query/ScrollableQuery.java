/* Stand-in of the platform: runs a query in steps of a given number of results. */
package org.selveno.services.query;

import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

public class ScrollableQuery {

    private final int step;
    private final Query query;

    public ScrollableQuery(int step, Query query) {
        this.step = step;
        this.query = query;
    }

    /** Runs the query step by step until a step is not full or the callback stops; answers the callback's result. */
    public <T> T execute(ScrollableQueryCallback<T> callback) throws RepositoryException {
        long offset = 0;
        while (true) {
            query.setOffset(offset);
            query.setLimit(step);
            // a result iterates once: its size is counted on one, the callback reads another
            long size = query.execute().getNodes().getSize();
            callback.stepResult = query.execute();
            if (size == 0 || !callback.scroll() || size < step) {
                break;
            }
            offset += step;
        }
        return callback.getResult();
    }
}
