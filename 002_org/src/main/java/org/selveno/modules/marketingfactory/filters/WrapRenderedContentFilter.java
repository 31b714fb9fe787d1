/*
 * When the request parameter wemWrapContent is "true", wraps the rendered output of plain content
 * nodes under the site home in a wem-div element. That element carries the node path and the
 * parent path as attributes. Content lists, personalized content, optimization tests and
 * wemmix:editItem nodes keep their output unwrapped.
 */
package org.selveno.modules.marketingfactory.filters;

import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter responsible for wrapping a node with a wem-div in order to activate the band
 */
public class WrapRenderedContentFilter extends AbstractFilter {

    public static final Logger logger = LoggerFactory.getLogger(WrapRenderedContentFilter.class);

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        HttpServletRequest request = renderContext.getRequest();

        if (request.getParameterMap().containsKey("wemWrapContent")) {
            String wrapContent = request.getParameter("wemWrapContent");

            // The comparison is exact and case-sensitive, so "TRUE" or an empty value leaves the
            // output untouched.
            if (wrapContent.equals("true")) {
                JCRSiteNode site = renderContext.getSite();
                JCRNodeWrapper node = resource.getNode();

                // This is a plain string prefix test on paths, so nodes outside the home path keep
                // their output as is.
                if (node.getPath().startsWith(site.getHome().getPath())) {

                    if (node.isNodeType("jnt:content") && !node.isNodeType("jnt:contentList") && !node.isNodeType("wemnt:personalizedContent") && !node.isNodeType("wemnt:optimizationTest") && !node.isNodeType("wemmix:editItem")) {

                        StringBuilder out = new StringBuilder();
                        out.append("<wem-div class='wem-wrap-node-content' style='display: inherit' ");

                        // The paths are written as they are inside single-quoted attributes.
                        out.append("wem-node-path='" + node.getPath() + "' ");
                        out.append("wem-node-parent-path='" + node.getParent().getPath() + "'>");
                        out.append(previousOut);
                        out.append("</wem-div>");
                        // Reassigning previousOut is what passes the wrapped markup on to the rest
                        // of the chain.
                        previousOut = out.toString();
                    }
                }
            }
        }

        return super.execute(previousOut, renderContext, resource, chain);
    }
}
