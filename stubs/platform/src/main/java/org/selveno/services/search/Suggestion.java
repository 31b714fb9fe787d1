/* Stand-in of the platform: a "did you mean" answer of a search provider. */
package org.selveno.services.search;

import java.util.List;

public class Suggestion {

    private final String originalQuery;
    private final String suggestedQuery;
    private final List<String> allSuggestions;

    public Suggestion(String originalQuery, String suggestedQuery, List<String> allSuggestions) {
        this.originalQuery = originalQuery;
        this.suggestedQuery = suggestedQuery;
        this.allSuggestions = allSuggestions;
    }

    public String getOriginalQuery() {
        return originalQuery;
    }

    public String getSuggestedQuery() {
        return suggestedQuery;
    }

    public List<String> getAllSuggestions() {
        return allSuggestions;
    }
}
