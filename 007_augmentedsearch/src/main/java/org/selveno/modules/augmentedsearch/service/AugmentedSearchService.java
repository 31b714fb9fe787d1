/*
 * Defines the search contract of the module. One method runs a query with paging, sorting,
 * filtering and boosting, scoped by site, language and workspace. The other turns a single node
 * into a JSON string for indexing.
 */
package org.selveno.modules.augmentedsearch.service;

import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.modules.augmentedsearch.graphql.EmptySearchException;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResultsV2;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost.GqlBoost;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort.GqlSortV2;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * Search service used for executing searches and converting nodes to JSON for indexation
 */
public interface AugmentedSearchService {

    /**
     * Chooses whether a search covers files, content or both; the string value of each constant is
     * the same as its name.
     */
    enum SearchIn {
        FILES("FILES"),
        CONTENT("CONTENT"),
        BOTH("BOTH");

        private final String value;

        SearchIn(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * limit and offset page the results; site may be null to leave the site scope open, and the
     * session supplies the user the search runs as.
     */
    GqlSearchResultsV2 search(String query, AugmentedSearchService.SearchIn searchIn, int limit, int offset,
                              GqlSortV2 sort, GqlFilter filter, GqlBoost boosts, String site, String language, String workspace,
                              JCRSessionWrapper session, String functionScoreId, List<String> properties) throws EmptySearchException, RepositoryException;

    /**
     * Returns the node serialised as a JSON string, or null when no JSON could be produced for it.
     */
    String convertToJSONForIndexation(JCRNodeWrapper node) throws RepositoryException;

}
