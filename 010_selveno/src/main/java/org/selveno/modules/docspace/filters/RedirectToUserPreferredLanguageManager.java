/*
 * Blocks guest users with an AccessDeniedException and sends every other user to the same resource
 * in their UI locale whenever it differs from the main resource's locale. The redirect path for UI
 * locale "fr" and resource path "/x/home.html" is "/cms/wsfactory/default/fr/x/home.html", plus
 * ".ajax" for AJAX requests, prefixed with the generator's context. The filter returns empty
 * output with the redirect, or null when the locales already match.
 */
package org.selveno.modules.docspace.filters;

import javax.jcr.AccessDeniedException;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLGenerator;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.utils.WebUtils;

public class RedirectToUserPreferredLanguageManager extends AbstractFilter {

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        if(SelvenoUserManagerService.isGuest(renderContext.getUser())){
            throw new AccessDeniedException("Content accessible only to authenticated users");
        }

        if (!renderContext.getUILocale().equals(renderContext.getMainResourceLocale())) {

            new URLGenerator(renderContext, resource);
            String url = "/cms/wsfactory/default/" + renderContext.getUILocale() +
                    WebUtils.escapePath(renderContext.getURLGenerator().getResourcePath()) + (renderContext.isAjaxRequest() ? ".ajax" : "");
            renderContext.setRedirect(renderContext.getURLGenerator().getContext() + url);
            return "";
        }
        return null;
    }
}
