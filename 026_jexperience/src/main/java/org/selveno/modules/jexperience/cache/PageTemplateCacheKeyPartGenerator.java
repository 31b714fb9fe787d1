/*
 * Adds a cache key part that marks pages whose template is under a page-template test configured
 * for the site. getValue handles only jnt:page nodes and walks the configs under
 * marketing-factory/optimization-test-config, returning the placeholder "_ptname_" when a config's
 * wem:applyOnTemplateName equals the page's j:templateName. replacePlaceholders later puts the
 * request attribute "pageTemplateName" in place of that placeholder, so each chosen template is
 * cached apart.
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

public class PageTemplateCacheKeyPartGenerator implements CacheKeyPartGenerator {
    public static final Logger logger = LoggerFactory.getLogger(PageTemplateCacheKeyPartGenerator.class);
    private static final String PAGE_TEMPLATE_KEY = "_ptname_";

    @Override
    public String getKey() {
        return "pageTemplateName";
    }

    @Override
    public String getValue(Resource resource, RenderContext renderContext, Properties properties) {
        JCRSiteNode site = renderContext.getSite();
        try {
            // The node type is checked first, so non-page resources never touch the site's
            // marketing-factory node.
            if (resource.getNode().isNodeType("jnt:page") && site.hasNode("marketing-factory")) {
                JCRNodeWrapper mfNode = site.getNode("marketing-factory");
                if (mfNode.hasNode("optimization-test-config")) {
                    JCRNodeWrapper optiTestConfigNode = mfNode.getNode("optimization-test-config");
                    JCRNodeIteratorWrapper configNodes = optiTestConfigNode.getNodes();
                    while (configNodes.hasNext()) {
                        JCRNodeWrapper config = (JCRNodeWrapper) configNodes.nextNode();
                        if (config.isNodeType("wemnt:optimizationPageTemplate") && config.hasProperty(
                                "wem:applyOnTemplateName")) {
                            String pageTemplateName = config.getPropertyAsString("wem:applyOnTemplateName");
                            // The match is an exact string comparison: a config naming "home"
                            // matches a page whose j:templateName is "home" but not "home-b".
                            if (resource.getNode().getPropertyAsString("j:templateName").equals(pageTemplateName)) {
                                return PAGE_TEMPLATE_KEY;
                            }
                        }
                    }
                    return null;
                }
            }
            // Non-pages, sites without the config nodes and pages matching no config all get null.
            return null;
        } catch (RepositoryException e) {
            logger.error("Error when accessing node", e);
            return null;
        }
    }

    @Override
    public String replacePlaceholders(RenderContext renderContext, String keyPart) {
        // With keyPart "a_ptname_b" and the attribute "landing-b", the result is "alanding-bb". An
        // unset attribute leaves keyPart unchanged.
        return StringUtils.replace(keyPart, PAGE_TEMPLATE_KEY, (String) renderContext.getRequest().getAttribute(getKey()));
    }
}
