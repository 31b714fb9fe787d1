/*
 * Names of facet definition fields that Functions reads to sort facet values and pick renderers.
 */
package org.selveno.modules.elasticsearch.search.facets;

public final class ESFacetConstants {

    public static final String DEF_FIELD_SORT_BY_LABEL = "sortByLabel";

    public static final String DEF_FIELD_VALUE_RENDERER = "valueRenderer";

    private ESFacetConstants() {
        super();
    }
}
