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

    public abstract ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception;

    /** The first value of the parameter, or null. */
    protected String getParameter(Map<String, List<String>> parameters, String name) {
        return getParameter(parameters, name, null);
    }

    /** The first value of the parameter, or defaultValue. */
    protected String getParameter(Map<String, List<String>> parameters, String name, String defaultValue) {
        List<String> values = parameters.get(name);
        return values != null && !values.isEmpty() ? values.get(0) : defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
