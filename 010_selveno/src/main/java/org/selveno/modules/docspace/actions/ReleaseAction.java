/*
 * Releases the lock on documents and records a "docspace-releasedoc" activity for the current user
 * on each one. The nodes come from the "uuids" parameter when it is present and non-empty, and
 * otherwise from the resource the action was called on. Both injected services are used for every
 * node, and one session save after the loop persists all of it.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.docspace.lock.ReleaseDocumentService;
import org.selveno.modules.sociallib.SocialService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;

public class ReleaseAction extends Action{

    private ReleaseDocumentService releaseDocumentService;
    private SocialService socialService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        // A missing list and an empty list both fall back to the current resource's node.
        List<String> uuids = parameters.get("uuids");
        String userKey = session.getUser().getUserKey();

        if (uuids != null && !uuids.isEmpty()) {
            for (String uuid : uuids) {
                JCRNodeWrapper node = session.getNodeByIdentifier(uuid);
                unlock(session, userKey, node);
            }
        } else {
            JCRNodeWrapper node = resource.getNode();
            unlock(session, userKey, node);
        }

        // One save covers every unlock and activity. An exception from any node propagates before
        // this point, so nothing is saved.
        session.save();
        return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject());
    }

    /**
     * Releases the lock first, then logs the activity under the given user key in the same
     * session.
     */
    private void unlock(JCRSessionWrapper session, String userKey, JCRNodeWrapper node) throws RepositoryException {
        releaseDocumentService.unlock(node);
        socialService.addActivity(userKey, node, "docspace-releasedoc", session);
    }

    public void setReleaseDocumentService(ReleaseDocumentService releaseDocumentService) {
        this.releaseDocumentService = releaseDocumentService;
    }

    public void setSocialService(SocialService socialService) {
        this.socialService = socialService;
    }
}
