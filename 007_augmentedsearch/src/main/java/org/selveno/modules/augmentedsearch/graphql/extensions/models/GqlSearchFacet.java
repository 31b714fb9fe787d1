/*
 * Groups the values returned for one facet: the field it applies to, a type string, and a list of
 * GqlSearchFacetValue entries whose concrete schema type the union's resolver picks at query time.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.List;

@GraphQLName("searchFacet")
@GraphQLDescription("Search facet")
public class GqlSearchFacet {
    private String field;
    private String type;
    private List<GqlSearchFacetValue> data;

    public GqlSearchFacet(String field, String type, List<GqlSearchFacetValue> data) {
        this.field = field;
        this.type = type;
        // The list is stored as given, not copied, and getData returns that same list, so every
        // holder of it shares one instance.
        this.data = data;
    }

    @GraphQLField
    @GraphQLName("field")
    @GraphQLDescription("JCR name of the field to filter by")
    public String getField() {
        return field;
    }

    @GraphQLField
    @GraphQLName("type")
    @GraphQLDescription("Type of the facet")
    public String getType() {
        return type;
    }

    @GraphQLField
    @GraphQLName("data")
    @GraphQLDescription("Data based on facets specified in the search")
    public List<GqlSearchFacetValue> getData() {
        return data;
    }

}
