/* Stand-in of the platform: a facet as the search form sends it: its values chosen in the request, and the parameter that carries them. */
package org.selveno.taglibs.search.facets;

import java.util.List;

public class FacetData {

    private final String facetId;
    private final List<String> activeValues;

    public FacetData(String facetId, List<String> activeValues) {
        this.facetId = facetId;
        this.activeValues = activeValues;
    }

    public List<String> getActiveValues() {
        return activeValues;
    }

    /** The parameters of this facet. */
    public String getParameterNameRegex() {
        return "src_facet\\." + facetId + "\\..*";
    }

    /** The parameter of the facet's chosen values. */
    public String getValueParameterName() {
        return "src_facet." + facetId + ".value";
    }
}
