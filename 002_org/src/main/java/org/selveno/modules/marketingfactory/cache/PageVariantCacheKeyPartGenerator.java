/*
 * Adds a page-variant part to render cache keys. Personalized pages get a fixed placeholder token,
 * which is later replaced by the variant id read from the request attribute named after this
 * part's key.
 */
package org.selveno.modules.marketingfactory.cache;

import java.util.Properties;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.cache.CacheKeyPartGenerator;

public class PageVariantCacheKeyPartGenerator implements CacheKeyPartGenerator {
    public static final String PAGE_VARIANT_KEY = "_pvid_";

    @Override
    public String getKey() {
        return "pageVariantId";
    }

    @Override
    public String getValue(Resource resource, RenderContext renderContext, Properties properties) {
        try {
            // Other pages return an empty part, so no variant token appears in their key.
            if (!resource.getNode().getNodeTypes().contains("wemmix:personalizedPage")) {
                return "";
            } else {
                return PAGE_VARIANT_KEY;
            }
        } catch (RepositoryException e) {
            e.printStackTrace();
        }
        // A repository error also gives the empty part, as for an ordinary page.
        return "";
    }

    @Override
    public String replacePlaceholders(RenderContext renderContext, String keyPart) {
        // Each occurrence of the token is replaced by the "pageVariantId" request attribute.
        return StringUtils.replace(keyPart, PAGE_VARIANT_KEY, (String) renderContext.getRequest().getAttribute(getKey()));
    }
}
