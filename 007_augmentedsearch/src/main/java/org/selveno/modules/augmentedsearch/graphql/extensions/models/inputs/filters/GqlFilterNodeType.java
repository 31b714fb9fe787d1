/*
 * Filters on a node type name, with an includeSubNodes flag that defaults to false when omitted.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

/**
 * Custom node type filter
 */
@GraphQLName("nodeTypeFilter")
@GraphQLDescription("Filter for filtering on node type")
public class GqlFilterNodeType {
    private String type;
    private Boolean includeSubNodes;
    public GqlFilterNodeType(
            @GraphQLName("type") @GraphQLNonNull String type,
            @GraphQLName("includeSubNodes") Boolean includeSubNodes) {
        this.type = type;
        // Replacing null with FALSE means isIncludeSubNodes never unboxes null.
        this.includeSubNodes = includeSubNodes != null ? includeSubNodes : Boolean.FALSE;
    }

    @GraphQLField
    @GraphQLName("type")
    @GraphQLDescription("Node type")
    public String getType() {
        return type;
    }

    @GraphQLField
    @GraphQLName("includeSubNodes")
    @GraphQLDescription("Flag to determine if sub node types should be included in filter")
    public boolean isIncludeSubNodes() {
        // Unboxing here never meets null because the constructor has already replaced a null flag.
        return includeSubNodes;
    }
}
