/*
 * Lets a visitor turn the "wemEnabled" flag on or off by storing a request parameter in a cookie;
 * login is not required. The action registers itself as an OSGi component, and on activation it
 * takes the name "enableWem" and limits itself to the live workspace.
 */
package org.selveno.modules.jexperience.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component(service = Action.class, immediate = true)
public class EnableWemAction extends Action {

     private static final String NAME = "enableWem";

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session,
            Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        Boolean enableParameter;

        try {
            // parseBoolean gives true only for "true" in any case, e.g. "TRUE"; null, "yes" or "1"
            // all give false.
            enableParameter = Boolean.parseBoolean(req.getParameter("wemEnabled"));
        } catch (Exception e) {
            enableParameter = Boolean.FALSE;
        }
        // The cookie's secure attribute is added only when the request came over HTTPS.
        String secure = req.isSecure() ? "; secure" : "";
        // setHeader replaces any Set-Cookie header already set on this response; HttpOnly keeps
        // the cookie away from page scripts, and SameSite=strict keeps it off cross-site requests.
        renderContext.getResponse().setHeader("Set-Cookie", "wemEnabled=" + enableParameter.toString() + "; HttpOnly; Path=/; SameSite=strict" + secure);
        return ActionResult.OK;
    }

    @Activate
    public void onActivate() {
        setName(NAME);
        setRequireAuthenticatedUser(false);
        setRequiredWorkspace("live");
    }
}
