/*
 * Pairs a facet's request-side data, which supplies the parameter names for building filter links,
 * with the per-value entries to display, each holding a search result value, its active flag and
 * its label.
 */
package org.selveno.modules.elasticsearch.search.facets;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.selveno.services.search.SearchResponse;
import org.selveno.taglibs.search.facets.FacetData;

/**
 * As facets could be displayed as multiple parameters this class encapsulate this information to not have to handle them
 * post request to get them hand building the appropriate request parameter for a repost on filtering.
 */
public class FacetRenderingData {

    /**
     * Read-only view of one facet value; count and value come straight from the result facet,
     * which must be non-null.
     */
    public static class FacetValueRenderingData {

        private boolean active;

        private SearchResponse.Facet facetValue;

        private FacetLabel label;

        public FacetValueRenderingData(SearchResponse.Facet facetValue, boolean active, FacetLabel label) {
            this.facetValue = facetValue;
            this.active = active;
            this.label = label;
        }

        public long getCount() {
            return facetValue.getCount();
        }

        /**
         * Both label getters return null when no label was given, so templates must handle a
         * missing label.
         */
        public String getLabel() {
            return label != null ? label.getStringValue() : null;
        }

        public Map<String, Object> getLabelObject() {
            return label != null ? label.getObjectValue() : null;
        }

        public String getValue() {
            return facetValue.getValueAsString();
        }

        public Object getValueObject() {
            return facetValue.getValue();
        }

        public boolean isActive() {
            return active;
        }
    }

    private FacetData facetData;

    /**
     * The empty default only lasts until the constructor runs, which replaces it with whatever
     * list is passed, null included.
     */
    private List<FacetValueRenderingData> facetValues = Collections.emptyList();

    public FacetRenderingData(FacetData facetData, List<FacetValueRenderingData> facets) {
        this.facetData = facetData;
        this.facetValues = facets;
    }

    public List<FacetValueRenderingData> getFacetValues() {
        return facetValues;
    }

    /**
     * Both parameter getters delegate to facetData, which must be set.
     */
    public String getParameterNameRegex() {
        return facetData.getParameterNameRegex();
    }

    public String getValueParameterName() {
        return facetData.getValueParameterName();
    }
}
