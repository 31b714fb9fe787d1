/* Stand-in of the platform: a category, a node below /sites/systemsite/categories. */
package org.selveno.services.categories;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.exceptions.SelvenoException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUser;

public class Category {

    private static final String ROOT = "/sites/systemsite/categories";

    private final String id;
    private final String path;
    private final SelvenoUser user;

    private Category(JCRNodeWrapper node, SelvenoUser user) throws RepositoryException {
        this.id = node.getIdentifier();
        this.path = node.getPath();
        this.user = user;
    }

    /** The category of the path (absolute, or below the categories root), as the user reads it; null when missing. */
    public static Category getCategoryByPath(String path, SelvenoUser user) throws SelvenoException {
        String absolute = path.startsWith("/sites/") ? path : ROOT + (path.startsWith("/") ? "" : "/") + path;
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(user, "default", null,
                    session -> session.nodeExists(absolute) ? new Category(session.getNode(absolute), user) : null);
        } catch (RepositoryException e) {
            throw new SelvenoException("Unable to read category " + path, e);
        }
    }

    public String getID() {
        return id;
    }

    public List<Category> getChildCategories() throws SelvenoException {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(user, "default", null, session -> {
                List<Category> children = new ArrayList<>();
                for (NodeIterator it = session.getNode(path).getNodes(); it.hasNext();) {
                    children.add(new Category((JCRNodeWrapper) it.nextNode(), user));
                }
                return children;
            });
        } catch (RepositoryException e) {
            throw new SelvenoException("Unable to read the children of category " + path, e);
        }
    }
}
