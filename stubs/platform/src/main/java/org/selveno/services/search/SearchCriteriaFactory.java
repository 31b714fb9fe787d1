/* Stand-in of the platform: the criteria of the search of a request (kept in its attribute searchCriteria). */
package org.selveno.services.search;

import org.selveno.services.render.RenderContext;

public final class SearchCriteriaFactory {

    public static final String ATTRIBUTE = "searchCriteria";

    private SearchCriteriaFactory() {
    }

    public static SearchCriteria getInstance(RenderContext context) {
        return (SearchCriteria) context.getRequest().getAttribute(ATTRIBUTE);
    }
}
