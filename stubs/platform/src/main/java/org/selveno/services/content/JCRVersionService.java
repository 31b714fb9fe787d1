/* Stand-in of the platform: version labels on the repository's version histories. */
package org.selveno.services.content;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.version.VersionManager;

public class JCRVersionService {

    private static final JCRVersionService INSTANCE = new JCRVersionService();

    public static JCRVersionService getInstance() {
        return INSTANCE;
    }

    /** Puts the label on the node's base version (moving it there when another version had it). */
    public void addVersionLabel(Node node, String label) throws RepositoryException {
        VersionManager versions = node.getSession().getWorkspace().getVersionManager();
        versions.getVersionHistory(node.getPath()).addVersionLabel(versions.getBaseVersion(node.getPath()).getName(),
                label, true);
    }
}
