/*
 * Holds the settings every facet input shares: the target field, whether selections combine with
 * OR, and how many groups to return. The constructor checks the field before storing it and
 * replaces missing values with defaults. After construction none of the three fields is null. Each
 * subclass passes its own arguments through this constructor.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * Base class for Selveno search facet object
 */
public class GqlFacet {
    private static final int DEFAULT_MAX_GROUPS = 10;

    private String field;
    private Boolean disjunctive;
    private Integer max;

    GqlFacet(@GraphQLName("field") @GraphQLNonNull String field,
             @GraphQLName("disjunctive") Boolean disjunctive,
             @GraphQLName("max") Integer max) {
        validateField(field);
        this.field = field;
        this.disjunctive = disjunctive == null ? Boolean.FALSE : disjunctive;
        // A max of null or 0 becomes 10, and any other value, negative included, is kept as given;
        // e.g. max 0 gives 10 and max 3 gives 3.
        this.max = (max == null || max == 0) ? DEFAULT_MAX_GROUPS : max;
    }

    @GraphQLField
    @GraphQLName("field")
    @GraphQLDescription("Field the facet is applied on.")
    @GraphQLNonNull
    public String getField() {
        return field;
    }

    @GraphQLField
    @GraphQLName("disjunctive")
    @GraphQLDescription("Whether the facet filter will be OR (set to true) or AND (set to false). Default is false.")
    public boolean isDisjunctive() {
        // Unboxing here cannot fail because the constructor replaces a null disjunctive with
        // false.
        return disjunctive;
    }

    @GraphQLField
    @GraphQLName("max")
    @GraphQLDescription("Maximum number of facet groups returned. Default is 10.")
    public int getMax() {
        return max;
    }

    private void validateField(String field) {
        // Only the exact empty string is rejected, so a name made only of spaces passes this
        // check.
        if (field.equals("")) {
            throw new DataFetchingException("Field parameter cannot be an empty string in facet object");
        }
    }
}
