/* Stand-in of the platform: a search provider (the platform's search runs the criteria of a search on it). */
package org.selveno.services.search;

import org.selveno.services.render.RenderContext;

public interface SearchProvider {

    String getName();

    void setName(String name);

    boolean isEnabled();

    SearchResponse search(SearchCriteria criteria, RenderContext context);

    /** A provider that also proposes a corrected query. */
    interface SupportsSuggestion {

        @Deprecated
        Suggestion suggest(String originalQuery, RenderContext context, int maxTermsToSuggest);

        Suggestion suggest(SearchCriteria criteria, RenderContext context, int maxTermsToSuggest);
    }
}
