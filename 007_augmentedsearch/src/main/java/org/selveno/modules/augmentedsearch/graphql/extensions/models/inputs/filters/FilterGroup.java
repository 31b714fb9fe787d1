/*
 * Marks a custom filter group with its kind, which GqlFilterGroups.addGroup uses to route it.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

public interface FilterGroup {
    GroupType getGroupType();

    enum Operation {
        AND, OR
    }
    enum GroupType {
        TERM, RANGE, DATE_RANGE
    }
}
