/*
 * Collects custom terms under one Operation and reports itself to FilterGroup callers as a TERM
 * group. The annotated constructor defaults a null operation to AND and copies the given list. The
 * map constructor hands each nested map to GqlFilterCustomTerm. getCopy copies every term through
 * its getCopy, and removeFilterOnField rebuilds the list without the terms on one field.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Custom filter term group
 */
@GraphQLName("filterTermGroup")
@GraphQLDescription("Custom filter term group")
public class GqlFilterTermGroup implements FilterGroup {

    private Operation operation;
    private List<GqlFilterCustomTerm> terms;

    public GqlFilterTermGroup(@GraphQLName("operation") Operation operation, @GraphQLNonNull @GraphQLName("terms") List<GqlFilterCustomTerm>terms) {
        // A missing operation falls back to AND.
        this.operation = operation == null ? Operation.AND : operation;
        this.terms = new ArrayList<>(terms);
    }

    public GqlFilterTermGroup(Map<String, ?> arguments) {
        // AND stays unless an "operation" key is present.
        this.operation = Operation.AND;
        for (Map.Entry<String, ?> termGroup : arguments.entrySet()) {
            if ("operation".equals(termGroup.getKey())) {
                this.operation = (Operation) termGroup.getValue();
            } else if ("terms".equals(termGroup.getKey())) {
                List<GqlFilterCustomTerm> customTerms = new ArrayList<>();
                List<Map<String, ?>> termsList = (List<Map<String, ?>>) termGroup.getValue();
                for (Map<String, ?> term : termsList) {
                    customTerms.add(new GqlFilterCustomTerm(term));
                }
                this.terms = customTerms;
            }
        }
    }

    private GqlFilterTermGroup(GqlFilterTermGroup termGroup) {
        // The operation is read from the field directly; as an enum value it can be shared.
        this.operation = termGroup.operation;
        // Each term is copied individually, so the two groups do not share term objects.
        this.terms = termGroup.getTerms().stream().map(GqlFilterCustomTerm::getCopy).collect(Collectors.toList());
    }

    public GqlFilterTermGroup getCopy() {
        return new GqlFilterTermGroup(this);
    }

    @GraphQLField
    @GraphQLName("operation")
    @GraphQLDescription("Filter operation")
    public Operation getOperation() {
        return operation;
    }

    @GraphQLField
    @GraphQLName("terms")
    @GraphQLDescription("Terms to filter by")
    @GraphQLNonNull
    public List<GqlFilterCustomTerm> getTerms() {
        // Guards a group built from a map without "terms": returns null there instead of copying,
        // otherwise a fresh list the caller cannot use to alter this group.
        return terms == null ? null : new ArrayList<>(terms);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.TERM;
    }

    public void removeFilterOnField(String fieldName) {
        // Compares each term's getField with fieldName and keeps the non-matching ones.
        terms = terms.stream()
                .filter(gqlFilterCustomTerm -> !gqlFilterCustomTerm.getField().equals(fieldName))
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
