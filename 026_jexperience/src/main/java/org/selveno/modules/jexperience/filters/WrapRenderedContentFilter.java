/*
 * When the request carries wemWrapContent=true, wraps the rendered output of ordinary content
 * nodes in a wem-div element that holds the node path and parent path. Any other request passes
 * the output on unchanged.
 */
package org.selveno.modules.jexperience.filters;

import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrapRenderedContentFilter extends AbstractFilter {
    public static final Logger logger = LoggerFactory.getLogger(WrapRenderedContentFilter.class);

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        HttpServletRequest request = renderContext.getRequest();
        //to enable node content wrapping we have to specify this request parameter
        if(request.getParameterMap().containsKey("wemWrapContent")){
            String wrapContent = request.getParameter("wemWrapContent");
            // The comparison is exact and case-sensitive, so values such as TRUE or 1 leave the
            // output unwrapped.
            if (wrapContent.equals("true")){
                JCRSiteNode site = renderContext.getSite();
                JCRNodeWrapper node = resource.getNode();

                // lists, personalized content, optimization tests and edit items are not wrapped
                if (node.getPath().startsWith(site.getHome().getPath()) && node.isNodeType("jnt:content") && !node.isNodeType("jnt:contentList") && !node.isNodeType("wemnt:personalizedContent") && !node.isNodeType("wemnt:optimizationTest") && !node.isNodeType("wemmix:editItem")) {
                    StringBuilder out = new StringBuilder();
                    out.append("<wem-div class='wem-wrap-node-content' style='display: inherit' ");
                    out.append("wem-node-path='" + node.getPath() + "' ");
                    // The parent path is written next to the node path, so the wrapper names both
                    // the node and its container.
                    out.append("wem-node-parent-path='" + node.getParent().getPath() + "'>");
                    out.append(previousOut);
                    out.append("</wem-div>");
                    previousOut = out.toString();
                }
            }
        }
        // Wrapped or not, the output always continues through the superclass.
        return super.execute(previousOut, renderContext, resource, chain);
    }
}
