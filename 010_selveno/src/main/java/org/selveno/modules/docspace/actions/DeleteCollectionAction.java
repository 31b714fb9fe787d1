/*
 * Deletes a collection node together with every sibling whose name starts with the collection's
 * name followed by "__", then saves once. For example, "/docs/collections/work" removes "work__1"
 * and "work__old" under "/docs/collections" along with "work" itself.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

public class DeleteCollectionAction extends Action {

    public static final String COLLECTION_PATH = "collectionPath";

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, final JCRSessionWrapper session,
                                  Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        final List<String> collectionPaths = parameters.get(COLLECTION_PATH);
        // These asserts only run when assertions are enabled, so a missing parameter otherwise
        // fails at get(0).
        assert collectionPaths != null;
        assert collectionPaths.size() > 0;
        String collectionPath = collectionPaths.get(0);

        // The path must contain a slash; with none, lastIndexOf gives -1 and substring(0, -1)
        // throws.
        int lastSlashPos = collectionPath.lastIndexOf("/");
        String collectionName = collectionPath.substring(lastSlashPos + 1);
        JCRNodeWrapper collectionsRoot = session.getNode(collectionPath.substring(0, lastSlashPos));
        for (NodeIterator collections = collectionsRoot.getNodes(); collections.hasNext(); ) {
            JCRNodeWrapper collection = (JCRNodeWrapper) collections.nextNode();
            if (collection.getName().startsWith(collectionName + "__")) {
                collection.remove();
            }
        }

        // The main collection is removed only if it exists, so deleting just the "__" siblings
        // still succeeds.
        if (session.nodeExists(collectionPath)) {
            session.getNode(collectionPath).remove();
        }

        session.save();

        return ActionResult.OK_JSON;
    }
}
