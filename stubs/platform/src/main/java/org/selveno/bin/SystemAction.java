/* Stand-in of the platform: an Action that runs in a system session of the request's workspace and locale. */
package org.selveno.bin;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

public abstract class SystemAction extends Action {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver)
            throws Exception {
        Exception[] failure = new Exception[1];
        ActionResult result = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(session.getUser(),
                session.getWorkspace().getName(), session.getLocale(), systemSession -> {
                    try {
                        return doExecuteAsSystem(req, renderContext, systemSession, resource, parameters, urlResolver);
                    } catch (Exception e) {
                        failure[0] = e;
                        return null;
                    }
                });
        if (failure[0] != null) {
            throw failure[0];
        }
        return result;
    }

    public abstract ActionResult doExecuteAsSystem(HttpServletRequest request, RenderContext renderContext,
            JCRSessionWrapper session, Resource resource, Map<String, List<String>> parameters,
            URLResolver urlResolver) throws Exception;
}
