/*
 * Represents either one sort key with a direction, or an ordered list of such keys. The annotated
 * constructor builds a single key and throws a DataFetchingException for a null field. The list
 * constructor fills field and direction from a list of exactly one map; any other size fills sorts
 * instead, building each entry through the annotated constructor. For example, two maps give sorts
 * of size 2 with field and direction left null. An empty list gives an empty sorts list.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * GraphQL Sort object for ordering search results
 */
@GraphQLName("sortV2")
@GraphQLDescription("Sort object for ordering or results")
public class GqlSortV2 {
    private String field;
    private OrderDirection direction;
    /**
     * Null for single-key instances built from one map or from the annotated constructor.
     */
    private List<GqlSortV2> sorts;

    @GraphQLName("OrderDirection")
    @GraphQLDescription("Direction of sort")
    public enum OrderDirection {
        @GraphQLDescription("Ascendant order")
        ASC,
        @GraphQLDescription("Descendant order")
        DESC
    }

    public GqlSortV2(@GraphQLName("field") @GraphQLNonNull String field,
                     @GraphQLName("dir") @GraphQLNonNull OrderDirection direction) {
        if (field == null) {
            throw new DataFetchingException("You must provide a property to sort on.");
        }
        this.field = field;
        this.direction = direction;
    }

    public GqlSortV2(List<Map<String, ?>> arguments) {
        if (arguments.size() == 1) {
            // The one-entry path casts the values without the null check the annotated constructor
            // applies.
            this.field = (String) arguments.get(0).get("field");
            this.direction = (OrderDirection) arguments.get(0).get("dir");
        } else {
            sorts = new ArrayList<>();
            for (Map<String, ?> sort : arguments) {
                // Each entry goes through the annotated constructor, so a null field in any entry
                // throws.
                sorts.add(new GqlSortV2((String)sort.get("field"), (OrderDirection)sort.get("dir")));
            }
        }
    }

    @GraphQLField()
    @GraphQLNonNull()
    @GraphQLName("field")
    @GraphQLDescription("The field to order by")
    public String getField() {
        return field;
    }

    @GraphQLField()
    @GraphQLNonNull()
    @GraphQLName("dir")
    @GraphQLDescription("Direction in which ordering occurs")
    public OrderDirection getDirection() {
        return direction;
    }

    /**
     * Not annotated as a GraphQL field.
     */
    public List<GqlSortV2> getSorts() {
        return sorts;
    }
}
