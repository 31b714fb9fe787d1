/*
 * Describes one sort instruction: a property name and an ascending or descending order, built from
 * GraphQL arguments. The constructor throws a DataFetchingException when the property is null and
 * stores orderType as given.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * Sort object for ordering or results
 */
@GraphQLName("Sort")
@GraphQLDescription("Sort object for ordering or results")
public class GqlSort {
    private String property;
    private OrderType orderType;

    /**
     * Exposed to GraphQL under the name SortOrder.
     */
    @GraphQLName("SortOrder")
    @GraphQLDescription("Order of sort")
    public enum OrderType {
        @GraphQLDescription("Ascendant order")
        ASC,
        @GraphQLDescription("Descendant order")
        DESC
    }

    public GqlSort(@GraphQLName("property") @GraphQLNonNull @GraphQLDescription("The property to order by") String property,
                   @GraphQLName("orderType") @GraphQLNonNull @GraphQLDescription("orderType") OrderType orderType) {
        // Only property is checked here; a null orderType is stored unchanged.
        if (property == null) {
            throw new DataFetchingException("You must provide a property to sort on.");
        }
        this.property = property;
        this.orderType = orderType;
    }

    @GraphQLField()
    @GraphQLNonNull()
    @GraphQLName("property")
    @GraphQLDescription("The property to order by")
    public String getProperty() {
        return property;
    }

    @GraphQLField()
    @GraphQLNonNull()
    @GraphQLName("orderType")
    @GraphQLDescription("ASC or DESC order")
    public OrderType getOrderType() {
        return orderType;
    }
}
