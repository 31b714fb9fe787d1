/*
 * Decides whether a node may serve as a root category: it must be of type jnt:category and sit at
 * or beneath the fixed categories root.
 */
package org.selveno.modules.forge.graphql;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

/** Scopes a root category to the {@code jnt:category} tree under {@code /sites/systemsite/categories}. */
final class ForgeCategoryScope {

    static final String CATEGORIES_ROOT_PATH = "/sites/systemsite/categories";

    private static final String JNT_CATEGORY = "jnt:category";

    private ForgeCategoryScope() {
    }

    static boolean isAllowedRoot(JCRNodeWrapper node) throws RepositoryException {
        if (!node.isNodeType(JNT_CATEGORY)) {
            return false;
        }
        String path = node.getPath();
        // The trailing slash keeps a sibling such as /sites/systemsite/categoriesX from passing
        // the prefix test.
        return CATEGORIES_ROOT_PATH.equals(path) || path.startsWith(CATEGORIES_ROOT_PATH + "/");
    }
}
