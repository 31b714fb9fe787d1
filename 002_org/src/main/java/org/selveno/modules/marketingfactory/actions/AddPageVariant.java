/*
 * Creates a page variant through PersonalizationService and answers with a URL that reopens the
 * main resource with that variant selected. The target page is the resource's node unless the
 * first 'path' parameter names another node, and the variant is named after whichever page is
 * chosen.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.admin.internal.services.PersonalizationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

/**
 * Adds a new personalisation variant to the current page (or to the page given by the 'path' parameter)
 * and redirects to the main resource with the new variant active.
 */
public class AddPageVariant extends Action {
    /**
     * Set through setPersonalizationService; doExecute calls it on every request, so it must be
     * injected before the action runs.
     */
    private PersonalizationService personalizationService;

    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String,List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {
        JCRNodeWrapper pageNode = resource.getNode();
        Locale mainResourceLocale = renderContext.getMainResourceLocale();

        String name = pageNode.getName();

        // Only the first 'path' value counts; a missing or empty list keeps the rendered page. The
        // name is re-read so that it matches the node actually used.
        List<String> paths = parameters.get("path");
        if (paths != null && paths.size() > 0) {
            pageNode = session.getNode(paths.get(0));
            name = pageNode.getName();
        }
        JCRNodeWrapper newPageVariant = personalizationService.addPageVariant(pageNode, name, session);

        // The URL is built from the main resource, not from pageNode, so with 'path' set the
        // browser still returns to the rendered page; e.g. context '/ctx', servlet '/cms/render',
        // workspace 'default', locale 'en' and path '/sites/a/home' give
        // '/ctx/cms/render/default/en/sites/a/home.html?wemActiveVariant=' followed by the variant
        // name.
        return new ActionResult(HttpServletResponse.SC_OK, renderContext.getRequest().getContextPath()  + renderContext.getServletPath() + "/"
                + renderContext.getWorkspace() + "/" + mainResourceLocale + renderContext.getMainResource().getNode().getPath() + ".html?wemActiveVariant=" + newPageVariant.getName(), true, null);
    }

    public void setPersonalizationService(PersonalizationService personalizationService) {
        this.personalizationService = personalizationService;
    }
}
