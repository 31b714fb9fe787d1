/*
 * Unlocks a docspace document and then deletes its pending release requests. A holder of
 * docspace-force-unlock has every lock cleared through a system session, while anyone else
 * releases only the lock with the docspace type. After either branch, a JCR-SQL2 query in the
 * node's own session finds the releaseRequest tasks and removes each one.
 */
package org.selveno.modules.docspace.lock;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.query.QueryResultWrapper;

public class ReleaseDocumentService {

    public void unlock(final JCRNodeWrapper node) throws RepositoryException {
        JCRSessionWrapper session = node.getSession();
        if (node.hasPermission("docspace-force-unlock")) {
            // The node is reloaded by identifier inside the system session so the clearing runs
            // with system rights instead of the caller's.
            JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    session.getNodeByIdentifier(node.getIdentifier()).clearAllLocks();
                    return null;
                }
            });
        } else {
            node.unlock("docspace");
        }

        // Only jnt:task nodes that are direct children of the document's tasks node match, and the
        // path is passed through sqlEncode before it goes inside the quoted literal.
        String query = "select * from [jnt:task] where ischildnode(['" + JCRContentUtils.sqlEncode(node.getPath()) + "/tasks']) and [type] = 'releaseRequest'";
        Query q = session.getWorkspace().getQueryManager().createQuery(query, Query.JCR_SQL2);
        QueryResultWrapper queryResult = (QueryResultWrapper) q.execute();

        NodeIterator tasks = queryResult.getNodes();
        while (tasks.hasNext()) {
            JCRNodeWrapper task = (JCRNodeWrapper) tasks.nextNode();
            task.remove();
        }
    }
}
