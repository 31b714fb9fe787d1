/*
 * Creates a page variant through the personalization service and sends the caller back to the
 * rendered page with that variant active. doExecute treats the resource's node as the page and,
 * when a "path" parameter is given, uses the node at that path as the source to copy from. It
 * passes both nodes, the session and the site's languages to the service, then builds the redirect
 * URL from the render context. The service must be injected through its setter before any request
 * runs.
 */
package org.selveno.modules.jexperience.actions;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.admin.internal.services.PersonalizationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

public class AddPageVariant extends Action {

    /**
     * Set only through the setter; doExecute calls it without a null check.
     */
    private PersonalizationService personalizationService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver)
            throws Exception {
        JCRNodeWrapper pageNode = resource.getNode();
        Locale mainResourceLocale = renderContext.getMainResourceLocale();

        JCRNodeWrapper source = pageNode;
        // Only the first "path" value is read; a missing or empty list keeps the page itself as
        // the source.
        List<String> pathValues = parameters.get("path");
        if (pathValues != null && pathValues.size() > 0) {
            source = session.getNode(pathValues.get(0));
        }

        // The language list comes from the site of the main rendered resource, which need not be
        // the site of pageNode.
        JCRNodeWrapper newPageVariant = personalizationService.addPageVariant(pageNode, source, session,
                renderContext.getMainResource().getNode().getResolveSite().getLanguagesAsLocales());

        // The main resource path already starts with "/", so no separator is added before it; e.g.
        // context "/cms", servlet "/render", workspace "default", locale "en" and path
        // "/sites/mysite/home" give
        // "/cms/render/default/en/sites/mysite/home.html?wemActiveVariant=" plus the new variant's
        // node name.
        return new ActionResult(HttpServletResponse.SC_OK,
                renderContext.getRequest().getContextPath() +
                        renderContext.getServletPath() +
                        "/" +
                        renderContext.getWorkspace() +
                        "/" +
                        mainResourceLocale +
                        renderContext.getMainResource().getNode().getPath() +
                        ".html?wemActiveVariant=" + newPageVariant.getName(),
                true,
                null);
    }

    public void setPersonalizationService(PersonalizationService personalizationService) {
        this.personalizationService = personalizationService;
    }
}
