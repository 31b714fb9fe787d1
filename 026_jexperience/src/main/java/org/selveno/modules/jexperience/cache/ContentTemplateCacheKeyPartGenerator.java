/*
 * Adds a cache key part that marks renders whose node matches a content-template test configured
 * for the site. getValue walks the configs under the site's
 * marketing-factory/optimization-test-config node and returns the placeholder "_ctname_" on the
 * first match. replacePlaceholders later swaps that placeholder for the request attribute named
 * "contentTemplateName", so cached output is split by the template chosen for each request.
 */
package org.selveno.modules.jexperience.cache;

import java.util.Properties;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.cache.CacheKeyPartGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentTemplateCacheKeyPartGenerator implements CacheKeyPartGenerator {
    public static final Logger logger = LoggerFactory.getLogger(ContentTemplateCacheKeyPartGenerator.class);
    private static final String CONTENT_TEMPLATE_KEY = "_ctname_";

    @Override
    public String getKey() {
        return "contentTemplateName";
    }

    @Override
    public String getValue(Resource resource, RenderContext renderContext, Properties properties) {
        JCRSiteNode site = renderContext.getSite();
        try {
            if (site.hasNode("marketing-factory")) {
                JCRNodeWrapper mfNode = site.getNode("marketing-factory");
                if (mfNode.hasNode("optimization-test-config")) {
                    JCRNodeWrapper optiTestConfigNode = mfNode.getNode("optimization-test-config");
                    JCRNodeIteratorWrapper configNodes = optiTestConfigNode.getNodes();
                    while (configNodes.hasNext()) {
                        JCRNodeWrapper config = (JCRNodeWrapper) configNodes.nextNode();
                        if (config.isNodeType("wemnt:optimizationContentTemplate") && config.hasProperty(
                                "wem:applyOnTemplateName")) {
                            String nodeType = config.getPropertyAsString("wem:applyOnTemplateName");
                            // wem:applyOnTemplateName is used as a node type here, and isNodeType
                            // also matches subtypes of that type.
                            if (resource.getNode().isNodeType(nodeType)) {
                                // The placeholder is returned instead of a template name, because
                                // the name is chosen per request and filled in by
                                // replacePlaceholders.
                                return CONTENT_TEMPLATE_KEY;
                            }
                        }
                    }
                    return null;
                }
            }
            // Sites without the marketing-factory or optimization-test-config node get null, as do
            // nodes matching no config.
            return null;
        } catch (RepositoryException e) {
            logger.error("Error when accessing node", e);
            return null;
        }
    }

    @Override
    public String replacePlaceholders(RenderContext renderContext, String keyPart) {
        // If keyPart is "x_ctname_y" and the attribute is "blog-b", the result is "xblog-by". When
        // the attribute is unset, StringUtils.replace returns keyPart unchanged.
        return StringUtils.replace(keyPart, CONTENT_TEMPLATE_KEY, (String) renderContext.getRequest().getAttribute(getKey()));
    }
}
