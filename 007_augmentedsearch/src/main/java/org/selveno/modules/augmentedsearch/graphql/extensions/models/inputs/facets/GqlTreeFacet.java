/*
 * Tree facet input that pairs a term facet with the value at the root of the hierarchy, and is
 * registered as an extension of the TermFacet type. Both values are stored as given, without
 * defaults or checks, so either may be null.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

/**
 * Input object for tree facet
 */
@GraphQLTypeExtension(GqlTermFacet.class)
@GraphQLDescription("Tree facet input object")
public class GqlTreeFacet {
    private GqlTermFacet termFacet;
    private String rootValue;

    public GqlTreeFacet(GqlTermFacet termFacet, String rootValue) {
        this.termFacet = termFacet;
        this.rootValue = rootValue;
    }

    @GraphQLField
    @GraphQLDescription("value of the root of hierarchical tree")
    public String getRootValue() {
        return rootValue;
    }

    @GraphQLField
    @GraphQLDescription("Term facet")
    public GqlTermFacet getTermFacet() {
        return termFacet;
    }
}
