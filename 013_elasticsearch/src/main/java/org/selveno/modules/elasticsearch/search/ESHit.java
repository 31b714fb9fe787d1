package org.selveno.modules.elasticsearch.search;

import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.search.SearchHit;
import org.selveno.services.render.RenderContext;
import org.selveno.services.search.Hit;

/**
 * A search result read from an Elasticsearch hit: the node it stands for, its link in the searched workspace and
 * language, and the hit itself (its highlights included).
 */
public class ESHit implements Hit<SearchHit> {

    private final SearchHit searchHit;
    private final String path;
    private final String link;

    public ESHit(SearchHit searchHit, RenderContext context) {
        this.searchHit = searchHit;
        DocumentField nodePath = searchHit.field("jfs:nodePath");
        this.path = nodePath != null ? (String) nodePath.getValue() : null;
        this.link = context.getRequest().getContextPath() + "/cms/render/" + context.getWorkspace() + "/"
                + context.getMainResourceLocale() + path + ".html";
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public SearchHit getRawHit() {
        return searchHit;
    }
}
