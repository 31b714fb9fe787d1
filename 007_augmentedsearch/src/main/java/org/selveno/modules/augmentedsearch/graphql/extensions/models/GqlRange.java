/*
 * Holds a named range whose two ends are kept as plain strings. It serves both as a GraphQL input
 * argument and as the range sent back inside a RangeValue facet result.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * Defines a range object
 */
@GraphQLName("Range")
@GraphQLDescription("Number Range Input Object")
public class GqlRange {

    /**
     * Both ends are optional and stored exactly as given; nothing here parses them or checks that
     * from comes before to.
     */
    private String from;
    private String to;
    private String name;

    public GqlRange(@GraphQLName("from") String from, @GraphQLName("to") String to, @GraphQLName("name") @GraphQLNonNull String name) {
        // Follows the same rule as number ranges: a null, empty or whitespace-only name is refused
        // with a DataFetchingException before any field is set.
        if (StringUtils.isBlank(name)) {
            throw new DataFetchingException("Field [name] cannot be empty in InputRange");
        }
        this.from = from;
        this.to = to;
        this.name = name;
    }

    @GraphQLField
    @GraphQLName("from")
    @GraphQLDescription("From value [used in Range facet]")
    public String getFrom() {
        return from;
    }

    @GraphQLField
    @GraphQLName("to")
    @GraphQLDescription("To value [used in Range facet]")
    public String getTo() {
        return to;
    }

    @GraphQLField
    @GraphQLName("name")
    @GraphQLNonNull
    @GraphQLDescription("Name to describe the facet")
    public String getName() { return name; }
}
