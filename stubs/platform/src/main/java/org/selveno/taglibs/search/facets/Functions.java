/* Stand-in of the platform's search tag functions: the facet of a request's search form. */
package org.selveno.taglibs.search.facets;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public final class Functions {

    private Functions() {
    }

    public static FacetData getFacetData(String facetId, HttpServletRequest request) {
        FacetData facet = new FacetData(facetId, Collections.emptyList());
        String[] values = request.getParameterValues(facet.getValueParameterName());
        return values == null ? facet : new FacetData(facetId, Arrays.asList(values));
    }
}
