/*
 * Models one numeric range condition on a single field, with up to four optional bounds: strict
 * and inclusive, upper and lower. It can be built from annotated GraphQL constructor arguments or
 * from a raw argument map, and both constructors throw a DataFetchingException when every bound is
 * null. getCopy uses the private copy constructor to make a new instance with the same field and
 * bounds. The annotated getters expose each value back as a GraphQL field.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * Number range model for GraphQL API
 */
@GraphQLName("filterNumberRange")
@GraphQLDescription("Number range input object")
public class GqlFilterNumberRange {

    /**
     * Name of the numeric field the bounds apply to.
     */
    private String field;
    /**
     * Each bound is optional, and null means that side of the range is not constrained.
     */
    private Double lte;
    private Double gte;
    private Double lt;
    private Double gt;

    public GqlFilterNumberRange(@GraphQLName("field") @GraphQLNonNull String field, 
                                @GraphQLName("lt") Double lt,
                                @GraphQLName("gt") Double gt,
                                @GraphQLName("lte") Double lte, 
                                @GraphQLName("gte") Double gte) {
        // isBlank treats null, empty and whitespace-only strings alike, so a field of "  " is
        // rejected before any bound is looked at.
        if (StringUtils.isBlank(field)) {
            throw new DataFetchingException("You must supply field to the filter");
        } else if (lt == null && gt == null && lte == null && gte == null) {
            throw new DataFetchingException("You must supply at least one comparison parameter to the filter");
        }
        this.field = field;
        this.lte = lte;
        this.gte = gte;
        this.lt = lt;
        this.gt = gt;
    }

    /**
     * Each map value is cast directly, so it must already be a String or Double or a
     * ClassCastException is thrown; absent keys leave the value null.
     */
    public GqlFilterNumberRange(Map<String, ?> arguments) {
        this.field = (String) arguments.get("field");
        this.lte = (Double) arguments.get("lte");
        this.gte = (Double) arguments.get("gte");
        this.lt = (Double) arguments.get("lt");
        this.gt = (Double) arguments.get("gt");
        // The bound check runs after the assignments and reads the fields just set.
        if (lt == null && gt == null && lte == null && gte == null) {
            throw new DataFetchingException("You must supply at least one comparison parameter to the filter");
        }
    }

    /**
     * Double is immutable, so sharing the bound objects between original and copy is harmless.
     */
    private GqlFilterNumberRange(GqlFilterNumberRange range) {
        this.field = range.getField();
        this.gt = range.getGt();
        this.gte = range.getGte();
        this.lte = range.getLte();
        this.lt = range.getLt();
    }

    public GqlFilterNumberRange getCopy() {
        return new GqlFilterNumberRange(this);
    }

    @GraphQLField()
    @GraphQLName("field")
    @GraphQLDescription("Numeric field to filter by")
    @GraphQLNonNull()
    public String getField() {
        return field;
    }

    @GraphQLField
    @GraphQLName("lte")
    @GraphQLDescription("Less than or equal to number")
    public Double getLte() {
        return lte;
    }

    @GraphQLField
    @GraphQLName("gte")
    @GraphQLDescription("Greater than or equal to number")
    public Double getGte() {
        return gte;
    }

    @GraphQLField
    @GraphQLName("lt")
    @GraphQLDescription("Less than a number")
    public Double getLt() {
        return lt;
    }

    @GraphQLField
    @GraphQLName("gt")
    @GraphQLDescription("Greater than a number")
    public Double getGt() {
        return gt;
    }
}
