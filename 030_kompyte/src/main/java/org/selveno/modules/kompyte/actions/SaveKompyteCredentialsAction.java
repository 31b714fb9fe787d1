/*
 * Stores a site's `directLoginId` and `userId` on its settings child node and returns JSON with a
 * freshly signed direct-access URL. Inside a system-session callback it fetches
 * `/sites/<siteKey>/` plus the settings name, creating it as a `knt:credentials` node when absent,
 * then writes both properties. On success the answer carries `result=success` and a URL from
 * `GetCredentialsFilter.getURL`, built from the values just stored and the current time.
 */
package org.selveno.modules.kompyte.actions;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.kompyte.filters.GetCredentialsFilter;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveKompyteCredentialsAction extends Action {
    /**
     * logger
     */
    private static final transient Logger logger = LoggerFactory.getLogger(SaveKompyteCredentialsAction.class);

    @Override
    public ActionResult doExecute(HttpServletRequest httpServletRequest, RenderContext renderContext, final Resource resource,
                                  JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRSessionWrapper jcrSession = renderContext.getMainResource().getNode().getSession();
        // Both values are trimmed, so surrounding whitespace never reaches the stored properties
        // or the signed string. If either parameter is absent, `getParameter` returns null and
        // `trim` throws a `NullPointerException`.
        final String directLoginId = httpServletRequest.getParameter("directLoginId").trim();
        final String userId = httpServletRequest.getParameter("userId").trim();
        final String siteKey = httpServletRequest.getParameter("siteKey");
        final String SETTINGS_NODE_NAME = "kompyte";
        final JCRSiteNode site = (JCRSiteNode) jcrSession.getNode("/sites/" + siteKey);
        JSONObject jsonAnswer = new JSONObject();
        if (JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Boolean>() {
            @Override
            public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                JCRNodeWrapper settingsNode = null;
                try {
                    settingsNode = session.getNode("/sites/" + siteKey + "/" + SETTINGS_NODE_NAME);
                } catch (PathNotFoundException e) {
                    // The node is created directly under the site node with the credentials type.
                    // This is only reached when the site exists but has no settings child yet.
                    settingsNode = session.getNode("/sites/" + siteKey).addNode(SETTINGS_NODE_NAME, "knt:credentials");
                }
                // This save persists a newly created node before its properties are set. The
                // second save below then persists the two property values.
                session.save();
                settingsNode.setProperty("directLoginId", directLoginId);
                settingsNode.setProperty("userId", userId);
                session.save();
                return true;
            }
        })) {
            // The writes above went through the system session. This additionally saves the
            // request's own session before the answer is built.
            jcrSession.save();
            jsonAnswer.put("result", "success");
            // The timestamp is the current time in milliseconds, the same clock the filter uses.
            // The link returned here therefore matches the form the filter later puts on rendered
            // pages.
            jsonAnswer.put("kompyteURL", GetCredentialsFilter.getURL(userId, directLoginId, new Date().getTime()));
        } else {
            jsonAnswer.put("result", "Error");
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, jsonAnswer);
    }
}
