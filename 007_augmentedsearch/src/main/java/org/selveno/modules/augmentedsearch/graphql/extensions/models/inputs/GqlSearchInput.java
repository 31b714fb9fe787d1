/*
 * Plain holder for a search request: the query text, the indexes to search, and the page limit and
 * offset. All four are stored exactly as given, with no defaults or checks.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.List;

public class GqlSearchInput {

    @GraphQLName("SearchIn")
    @GraphQLDescription("Index in which search should be performed")
    public enum SearchIn {

        @GraphQLDescription("files index")
        FILES("jgql:file"),
        @GraphQLDescription("content index")
        CONTENT("jgql:content");

        private final String value;

        private SearchIn(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    private String q;
    private List<SearchIn> searchIn;
    private Integer limit;
    private Integer offset;

    /**
     * A null searchIn, limit or offset is stored as null, so code that reads them must handle that
     * case.
     */
    public GqlSearchInput(String q, List<SearchIn> searchIn, Integer limit, Integer offset) {
        this.q = q;
        this.searchIn = searchIn;
        this.limit = limit;
        this.offset = offset;
    }

    public String getQ() {
        return q;
    }


    public List<SearchIn> getSearchIn() {
        return searchIn;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }
}
