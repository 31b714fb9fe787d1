/*
 * Holds one field/value pair for a term filter, plus a missing-value flag that only the
 * three-argument constructor can set to true. The flag has no GraphQL field, so the schema exposes
 * only value and field, while getCopy keeps all three.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@GraphQLName("filterCustomTerm")
@GraphQLDescription("Custom term input object")
public class GqlFilterCustomTerm {
    /**
     * Null only when built from a map that lacks the key, since the schema marks the argument
     * non-null.
     */
    private String value;
    private String field;
    private boolean isMissingValue;

    public GqlFilterCustomTerm(
            @GraphQLName("value") @GraphQLNonNull String value,
            @GraphQLName("field") @GraphQLNonNull String field) {
        // Input arriving through GraphQL always has isMissingValue false.
        this(value, field, false);
    }

    public GqlFilterCustomTerm(String value, String field, boolean isMissingValue) {
        this.isMissingValue = isMissingValue;
        this.value = value;
        this.field = field;
    }

    /**
     * Leaves isMissingValue at its default false; an absent "value" or "field" key gives null.
     */
    public GqlFilterCustomTerm(Map<String,?> map) {
        this.value = (String) map.get("value");
        this.field = (String) map.get("field");
    }

    private GqlFilterCustomTerm(GqlFilterCustomTerm gqlFilterCustomTerm) {
        this.value = gqlFilterCustomTerm.getValue();
        this.field = gqlFilterCustomTerm.getField();
        // Carries the flag over, unlike the map constructor, so copies keep a true flag.
        this.isMissingValue = gqlFilterCustomTerm.isMissingValue();
    }

    public GqlFilterCustomTerm getCopy() {
        return new GqlFilterCustomTerm(this);
    }

    @GraphQLField
    @GraphQLName("value")
    @GraphQLDescription("Value to filter")
    @GraphQLNonNull
    public String getValue() {
        return value;
    }

    @GraphQLField
    @GraphQLName("field")
    @GraphQLDescription("Mapped field to filter on")
    @GraphQLNonNull
    public String getField() {
        return field;
    }

    public boolean isMissingValue() {
        return isMissingValue;
    }

    @Override
    public String toString() {
        // Dumps value, field and the flag by reflection, one field per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
