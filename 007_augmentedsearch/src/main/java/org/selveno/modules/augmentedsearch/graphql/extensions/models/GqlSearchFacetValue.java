/*
 * Defines a GraphQL union of facet result values, each a hit count with the bucket it counts, or a
 * term with its count. The annotation lists the member classes and names the resolver that maps a
 * runtime object to its schema type. The resolver matches the Java class and then looks the type
 * up by name in the schema, so those lookup names must equal the @GraphQLName on each class.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.TypeResolutionEnvironment;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLUnion;
import graphql.schema.GraphQLObjectType;
import graphql.schema.TypeResolver;

@GraphQLUnion(
        possibleTypes = {
                GqlSearchFacetValue.RangeValue.class,
                GqlSearchFacetValue.NumberRangeValue.class,
                GqlSearchFacetValue.TermValue.class
        },
        typeResolver = GqlSearchFacetValue.GqlFacetSelectionValueTypeResolver.class
)
public interface GqlSearchFacetValue {

    // Pairs a hit count for a numeric bucket with the GqlNumberRange that defines that bucket.
    @GraphQLName("NumberRangeValue")
    class NumberRangeValue implements GqlSearchFacetValue {
        private Integer count;
        private GqlNumberRange range;

        public NumberRangeValue(@GraphQLName("count") Integer count, @GraphQLName("range")GqlNumberRange range) {
            this.count = count;
            this.range = range;
        }

        @GraphQLField
        @GraphQLName("count")
        public Integer getCount() {
            return count;
        }

        @GraphQLField
        @GraphQLName("range")
        public GqlNumberRange getRange() {
            return range;
        }
    }

    @GraphQLName("StatsValue")
    class StatsValue implements GqlSearchFacetValue {
        private Double min;
        private Double max;

        public StatsValue(Double min, Double max) {
            this.min = min;
            this.max = max;
        }

        @GraphQLField
        @GraphQLName("min")
        public Double getMin() {
            return min;
        }

        @GraphQLField
        @GraphQLName("max")
        public Double getMax() {
            return max;
        }
    }

    // Appears in the schema as DateRangeValue, the name the resolver falls back to, and its range
    // is the string-based GqlRange.
    @GraphQLName("DateRangeValue")
    class RangeValue implements GqlSearchFacetValue {
        private Integer count;
        private GqlRange range;

        public RangeValue(@GraphQLName("count") Integer count, @GraphQLName("range")GqlRange range) {
            this.count = count;
            this.range = range;
        }

        @GraphQLField
        @GraphQLName("count")
        public Integer getCount() {
            return count;
        }

        @GraphQLField
        @GraphQLName("range")
        public GqlRange getRange() {
            return range;
        }
    }

    @GraphQLName("TermValue")
    class TermValue implements GqlSearchFacetValue {
        private String value;
        private Integer count;

        public TermValue(String value, Integer count) {
            this.value = value;
            this.count = count;
        }

        @GraphQLField
        @GraphQLDescription("Value of term")
        public String getValue() {
            return value;
        }

        @GraphQLField
        public int getCount() {
            return count;
        }
    }

    /**
     * Resolves the schema type of a facet value; anything that is neither a term nor a number range is a date range.
     */
    class GqlFacetSelectionValueTypeResolver implements TypeResolver {
        public GraphQLObjectType getType(TypeResolutionEnvironment typeResolutionEnvironment) {
            // The checks run in a fixed order, TermValue first, then NumberRangeValue, then the
            // fallback, and any other object is reported as DateRangeValue.
            Object obj = typeResolutionEnvironment.getObject();
            if (obj instanceof TermValue) {
                // This string must match the class's @GraphQLName; renaming only one side makes
                // the schema lookup return null, and the cast then passes that null on.
                return (GraphQLObjectType) typeResolutionEnvironment.getSchema().getType("TermValue");
            }
            if (obj instanceof NumberRangeValue) {
                return (GraphQLObjectType) typeResolutionEnvironment.getSchema().getType("NumberRangeValue");
            }
            // RangeValue reaches this line because it matches neither check above, so a RangeValue
            // with count 4 resolves to DateRangeValue.
            return (GraphQLObjectType) typeResolutionEnvironment.getSchema().getType("DateRangeValue");
        }
    }
}
