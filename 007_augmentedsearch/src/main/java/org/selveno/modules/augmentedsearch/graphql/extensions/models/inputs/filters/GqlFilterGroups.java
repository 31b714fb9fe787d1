/*
 * Holds the custom filter groups in three lists, for term, date-range and number-range groups, and
 * any of these lists may be null. Both public constructors require at least one non-empty list,
 * and the map constructor builds each list with the matching group class's map constructor while
 * rejecting unknown keys. Getters return fresh lists, getCopy copies every group, and addGroup
 * routes a FilterGroup by its type, creating the list when needed. GqlFilter.addGroupsToFilter
 * relies on addGroup to merge groups into an existing filter.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

@GraphQLName("filterGroups")
@GraphQLDescription("Custom filter groups")
public class GqlFilterGroups {
    /**
     * Null means no groups of that kind; the list constructor stores empty lists as null.
     */
    private List<GqlFilterTermGroup> termGroups;
    private List<GqlFilterDateRangeGroup> dateRangeGroups;
    private List<GqlFilterNumberRangeGroup> numberRangeGroups;

    public GqlFilterGroups(
        @GraphQLName("term") List<GqlFilterTermGroup> termGroups,
        @GraphQLName("dateRange") List<GqlFilterDateRangeGroup> dateRangeGroups,
        @GraphQLName("numberRange") List<GqlFilterNumberRangeGroup> numberRangeGroups){
        // CollectionUtils.isEmpty treats null and empty alike, so ([], null, [g]) passes and keeps
        // only numberRangeGroups.
        if(CollectionUtils.isEmpty(termGroups) && CollectionUtils.isEmpty(dateRangeGroups) && CollectionUtils.isEmpty(numberRangeGroups)) {
            throw new DataFetchingException("You must provide at least one group to filterGroups input.");
        }
        if(!CollectionUtils.isEmpty(termGroups)){
            // Copied so that later addGroup calls don't change the caller's list.
            this.termGroups = new ArrayList<>(termGroups);
        }
        if(!CollectionUtils.isEmpty(dateRangeGroups)){
            this.dateRangeGroups = new ArrayList<>(dateRangeGroups);
        }
        if(!CollectionUtils.isEmpty(numberRangeGroups)){
            this.numberRangeGroups = new ArrayList<>(numberRangeGroups);
        }
    }

    public GqlFilterGroups(Map<String,?> arguments){
        for (Map.Entry<String, ?> group : arguments.entrySet()) {
            // An unknown key throws during the loop, before the emptiness check below.
            switch (group.getKey()) {
                case "term":
                    termGroups = getGqlFilterTermGroups(group);
                    break;
                case "dateRange":
                    dateRangeGroups = getGqlFilterDateRangeGroups(group);
                    break;
                case "numberRange":
                    numberRangeGroups = getGqlFilterNumberRangeGroups(group);
                    break;
                default:
                    throw new DataFetchingException("You must provide only term,dateRange or numberRange to filterGroups input.");
            }
        }
        // Runs after parsing, so {"term": []} gets through the switch but fails here because its
        // only list is empty.
        if(CollectionUtils.isEmpty(termGroups) && CollectionUtils.isEmpty(dateRangeGroups) && CollectionUtils.isEmpty(numberRangeGroups)) {
            throw new DataFetchingException("You must provide at least one group to filterGroups input.");
        }

    }

    private GqlFilterGroups(GqlFilterGroups custom) {
        // A null list stays null; otherwise every group is copied, so changes to the copy don't
        // reach this instance.
        this.termGroups = custom.getTerm() == null ? null : custom.getTerm().stream().map(GqlFilterTermGroup::getCopy).collect(Collectors.toList());
        this.dateRangeGroups = custom.getDateRange() == null ? null : custom.getDateRange().stream().map(GqlFilterDateRangeGroup::getCopy).collect(Collectors.toList());
        this.numberRangeGroups = custom.getNumberRange() == null ? null : custom.getNumberRange().stream().map(GqlFilterNumberRangeGroup::getCopy).collect(Collectors.toList());
    }

    public GqlFilterGroups getCopy() {
        return new GqlFilterGroups(this);
    }

    private List<GqlFilterNumberRangeGroup> getGqlFilterNumberRangeGroups(Map.Entry<String, ?> group) {
        final List<Map<String, ?>> numbers = (List<Map<String, ?>>) group.getValue();
        // Sized to the number of input maps, since exactly one group is made from each map.
        List<GqlFilterNumberRangeGroup> numberRanges = new ArrayList<>(numbers.size());
        for (Map<String, ?> numberRangeGroup : numbers) {
            numberRanges.add(new GqlFilterNumberRangeGroup(numberRangeGroup));
        }
        return numberRanges;
    }

    private List<GqlFilterDateRangeGroup> getGqlFilterDateRangeGroups(Map.Entry<String, ?> group) {
        final List<Map<String, ?>> dates = (List<Map<String, ?>>) group.getValue();
        List<GqlFilterDateRangeGroup> dateRanges = new ArrayList<>(dates.size());
        for (Map<String, ?> dateRangeGroup : dates) {
            dateRanges.add(new GqlFilterDateRangeGroup(dateRangeGroup));
        }
        return dateRanges;
    }

    private List<GqlFilterTermGroup> getGqlFilterTermGroups(Map.Entry<String, ?> group) {
        final List<Map<String, ?>> terms = (List<Map<String, ?>>) group.getValue();
        List<GqlFilterTermGroup> filterTermGroups = new ArrayList<>(terms.size());
        for (Map<String, ?> term : terms) {
            filterTermGroups.add(new GqlFilterTermGroup(term));
        }
        return filterTermGroups;
    }

    @GraphQLField
    @GraphQLName("term")
    @GraphQLDescription("Groups of term filters")
    public List<GqlFilterTermGroup> getTerm() {
        // A fresh list protects the internal one, but the group objects are shared with the
        // caller.
        return termGroups == null ? null : new ArrayList<>(termGroups);
    }

    @GraphQLField
    @GraphQLName("dateRange")
    @GraphQLDescription("Groups of date range filters")
    public List<GqlFilterDateRangeGroup> getDateRange() {
        return dateRangeGroups == null ? null : new ArrayList<>(dateRangeGroups);
    }

    @GraphQLField
    @GraphQLName("numberRange")
    @GraphQLDescription("Groups of number range filters")
    public List<GqlFilterNumberRangeGroup> getNumberRange() {
        return numberRangeGroups == null ? null : new ArrayList<>(numberRangeGroups);
    }

    /**
     * The group type decides both the target list and the cast, so a group whose type and class
     * disagree throws ClassCastException. TERM goes to the default branch.
     */
    public void addGroup(FilterGroup filterGroup) {
        switch (filterGroup.getGroupType()) {
            case RANGE:
                // Created lazily because the constructors may leave any list null.
                if (numberRangeGroups == null) {
                    numberRangeGroups = new ArrayList<>();
                }
                this.numberRangeGroups.add((GqlFilterNumberRangeGroup) filterGroup);
                break;
            case DATE_RANGE:
                if (dateRangeGroups == null) {
                    dateRangeGroups = new ArrayList<>();
                }
                this.dateRangeGroups.add((GqlFilterDateRangeGroup) filterGroup);
                break;
            default:
                if (termGroups == null) {
                    termGroups = new ArrayList<>();
                }
                this.termGroups.add((GqlFilterTermGroup) filterGroup);
                break;
        }
    }
}
