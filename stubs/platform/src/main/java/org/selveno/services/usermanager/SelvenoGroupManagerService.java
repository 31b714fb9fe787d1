/*
 * Stand-in of the platform: the group manager. Groups are jnt:group nodes whose multi-valued
 * j:members property holds the keys (paths) of their member users.
 */
package org.selveno.services.usermanager;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRSessionFactory;

public class SelvenoGroupManagerService {

    private static final SelvenoGroupManagerService INSTANCE = new SelvenoGroupManagerService();

    public static SelvenoGroupManagerService getInstance() {
        return INSTANCE;
    }

    /** The paths of the groups the user (given by its key) is a member of. */
    public List<String> getMembershipByPath(String userKey) {
        List<String> groups = new ArrayList<>();
        try {
            for (NodeIterator nodes = JCRSessionFactory.getInstance().getCurrentSystemSession("default", null, null)
                    .getWorkspace().getQueryManager().createQuery("SELECT * FROM [jnt:group] WHERE [j:members] = '"
                            + JCRContentUtils.sqlEncode(userKey) + "'", Query.JCR_SQL2).execute().getNodes();
                    nodes.hasNext();) {
                groups.add(nodes.nextNode().getPath());
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return groups;
    }
}
