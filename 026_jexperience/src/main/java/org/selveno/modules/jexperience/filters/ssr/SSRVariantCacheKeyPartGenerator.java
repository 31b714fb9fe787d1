package org.selveno.modules.jexperience.filters.ssr;

import java.util.Properties;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.cache.CacheKeyPartGenerator;

/**
 * Adds the jexp_ssr cache key part. Edit items put their identifier in the key, and each request
 * replaces it with S or H.
 */
public class SSRVariantCacheKeyPartGenerator implements CacheKeyPartGenerator {
    private SSRService ssrService;

    private static final String SHOW = "S";
    private static final String HIDE = "H";

    /**
     * Get the key of this cache key part that is <b>jexp_ssr</b>
     * 
     * @return Returns the key of this cache key part that is <b>jexp_ssr</b>
     */
    @Override
    public String getKey() {
        return "jexp_ssr";
    }

    /**
     * Get the value of this cache key part
     *
     * @param resource represents the current resource
     * @param properties contains the cache attributes and can be changed
     * @return the generated value to be used
     */
    @Override
    public String getValue(Resource resource, RenderContext renderContext, Properties properties) {
        JCRNodeWrapper currentNode = resource.getNode();
        try {
            if (currentNode.isNodeType("wemmix:editItem")) {
                // This identifier is the value later handed to replacePlaceholders.
                return resource.getNode().getIdentifier();
            }
        } catch (RepositoryException e) {
            // Errors and nodes that are not edit items give an empty value, which always resolves
            // to S.
            return "";
        }
        return "";
    }

    @Override
    public String replacePlaceholders(RenderContext renderContext, String variantUUID) {
        // Example: a hidden variant identifier gives H, so shown and hidden renderings are cached
        // under separate keys.
        return !StringUtils.isEmpty(variantUUID) && ssrService.shouldHideVariant(variantUUID) ? HIDE : SHOW;
    }

    public void setSsrService(SSRService ssrService) {
        this.ssrService = ssrService;
    }
}
