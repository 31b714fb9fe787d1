/*
 * Adds a page-variant part to render cache keys. Nodes carrying the wemmix:hasPageVariants mixin
 * get the placeholder _pvid_ in their key, and other nodes get an empty part. replacePlaceholders
 * later swaps that placeholder for the request attribute pageVariantId, so each page variant gets
 * its own cache entry.
 */
package org.selveno.modules.jexperience.cache;

import java.util.Properties;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.cache.CacheKeyPartGenerator;

/**
 * <p>
 *     PageVariantCacheKeyPartGenerator dictates how the cache entry key is computed
 *     in order to take into account page variants.
 * </p>
 */
public class PageVariantCacheKeyPartGenerator implements CacheKeyPartGenerator {

    public static final String PAGE_VARIANT_KEY = "_pvid_";

    @Override
    public String getKey() {
        return "pageVariantId";
    }

    @Override
    public String getValue(Resource resource, RenderContext renderContext, Properties properties) {
        try {
            if (!resource.getNode().isNodeType("wemmix:hasPageVariants")) {
                return "";
            }
        } catch (RepositoryException e) {
            // getValue cannot declare RepositoryException, so a failure while checking the mixin
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }

        return PAGE_VARIANT_KEY;
    }

    @Override
    public String replacePlaceholders(RenderContext renderContext, String s) {
        // If the request has no pageVariantId attribute, the replacement is null and commons-lang
        // replace returns the key unchanged, placeholder included.
        return StringUtils.replace(s, PAGE_VARIANT_KEY, (String) renderContext.getRequest().getAttribute(getKey()));
    }
}
