/*
 * Carries a named numeric range for range facets, with four optional bounds (strict and inclusive,
 * on each side) and a required name. The same class is a GraphQL input through its annotated
 * constructor parameters and an output through its annotated getters, so a range a client sends
 * can be sent back in facet results.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

@GraphQLName("NumberRange")
@GraphQLDescription("Number Range Input Object")
public class GqlNumberRange {

    /**
     * The bounds are boxed so any of them can stay null when its argument is left out, instead of
     * becoming 0.0.
     */
    private Double lt;
    private Double gt;
    private Double lte;
    private Double gte;
    private String name;

    public GqlNumberRange(@GraphQLName("lt") Double lt, @GraphQLName("gt") Double gt, @GraphQLName("lte") Double lte, @GraphQLName("gte") Double gte, @GraphQLName("name") @GraphQLNonNull String name) {
        // Blank covers null, empty and whitespace-only names, so a name of " " is rejected here
        // even though the schema already marks name as non-null.
        if (StringUtils.isBlank(name)) {
            throw new DataFetchingException("Field [name] cannot be empty in InputRange");
        }
        this.lt = lt;
        this.gt = gt;
        this.lte = lte;
        this.gte = gte;
        this.name = name;
    }

    @GraphQLField
    @GraphQLName("gte")
    @GraphQLDescription("Greate than or equal to a number")
    public Double getGte() {
        return gte;
    }

    @GraphQLField
    @GraphQLName("lte")
    @GraphQLDescription("Less than or equal to a number")
    public Double getLte() {
        return lte;
    }

    @GraphQLField
    @GraphQLName("gt")
    @GraphQLDescription("Greater than a number")
    public Double getGt() { return gt; }

    @GraphQLField
    @GraphQLName("lt")
    @GraphQLDescription("Less than a number")
    public Double getLt() { return lt; }

    @GraphQLField
    @GraphQLName("name")
    @GraphQLNonNull
    @GraphQLDescription("Name to describe the facet")
    public String getName() { return name; }

    public static GqlNumberRange getInstance(String name, Double lte, Double gte) {
        return new GqlNumberRange(lte,gte,lte,gte,name);
    }
}
