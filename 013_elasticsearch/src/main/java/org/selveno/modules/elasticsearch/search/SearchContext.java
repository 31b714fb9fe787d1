package org.selveno.modules.elasticsearch.search;

import java.util.Collection;

import org.selveno.modules.elasticsearch.service.ContentTemplateResolver;
import org.selveno.services.render.RenderContext;

/**
 * What one search needs to know of its request: the render context and the main resource types per site.
 */
public class SearchContext {

    private final RenderContext renderContext;
    private final ContentTemplateResolver contentTemplateResolver;

    public SearchContext(RenderContext renderContext, ContentTemplateResolver contentTemplateResolver) {
        this.renderContext = renderContext;
        this.contentTemplateResolver = contentTemplateResolver;
    }

    public Collection<String> getDisplayableMainResourceNodeTypes(String siteKey) {
        return contentTemplateResolver.getDisplayableMainResourceNodeTypes(siteKey);
    }
}
