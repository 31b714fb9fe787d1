/* Stand-in of the platform: an action run by POST {path}.{name}.do; the host runs it for signed-in users only. */
package org.selveno.bin;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

public abstract class Action {

    private String name;
    private String requiredPermission;
    private String requiredWorkspace;

    public abstract ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception;

    /** The first value of the parameter, or null. */
    protected String getParameter(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The first value of the request parameter, or defaultValue when it was not sent. */
    protected String getParameter(Map<String, List<String>> parameters, String name, String defaultValue) {
        String value = getParameter(parameters, name);
        return value != null ? value : defaultValue;
    }

    public String getRequiredPermission() {
        return requiredPermission;
    }

    public void setRequiredPermission(String requiredPermission) {
        this.requiredPermission = requiredPermission;
    }

    /** The workspace the action runs in only, or null for any; the host answers 404 in another. */
    public String getRequiredWorkspace() {
        return requiredWorkspace;
    }

    public void setRequiredWorkspace(String requiredWorkspace) {
        this.requiredWorkspace = requiredWorkspace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
