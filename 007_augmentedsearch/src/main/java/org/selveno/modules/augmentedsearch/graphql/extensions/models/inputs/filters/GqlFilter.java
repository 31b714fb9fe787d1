/*
 * Holds the top-level search filter: three date ranges, an author, a node type, a path and a set
 * of custom groups. GraphQL builds it through the annotated constructor, and callers can also
 * build it from a raw argument map; both constructors reject a filter with no criterion set.
 * getCopy deep-copies only the custom groups and shares the other values with the original.
 * addGroupsToFilter merges extra groups into the custom part, creating that part from the first
 * group when none exists yet.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

@GraphQLName("filter")
@GraphQLDescription("Search filter")
public class GqlFilter {

    protected GqlFilterDateRange published;
    protected GqlFilterDateRange modified;
    protected GqlFilterDateRange created;
    protected String author;
    protected GqlFilterNodeType nodeType;
    protected GqlFilterGroups filterGroups;
    protected String path;

    /**
     * Skips validate, so empty() can return a filter whose every criterion is null, which neither
     * public constructor allows.
     */
    protected GqlFilter() {
    }

    public GqlFilter(
            @GraphQLName("published") GqlFilterDateRange published,
            @GraphQLName("modified") GqlFilterDateRange modified,
            @GraphQLName("created") GqlFilterDateRange created,
            @GraphQLName("author") String author,
            @GraphQLName("nodeType") GqlFilterNodeType nodeType,
            @GraphQLName("custom") GqlFilterGroups filterGroups,
            @GraphQLName("path") String path) {
        // Validation runs before any field is assigned, so a call with all seven arguments null
        // throws DataFetchingException and never builds a filter.
        validate(published, modified, created, author, filterGroups, nodeType, path);
        this.published = published;
        this.modified = modified;
        this.created = created;
        this.author = author;
        this.nodeType = nodeType;
        this.filterGroups = filterGroups;
        this.path = path;
    }

    /**
     * Each key fills exactly one field, and any unknown key throws at once. Date ranges and
     * "custom" arrive as nested maps and "nodeType" as a map with "type" and "includeSubNodes".
     * For example, {"author": "x"} sets only author and passes validation.
     */
    public GqlFilter(Map<String, ?> arguments) {
        for (Map.Entry<String, ?> filterName : arguments.entrySet()) {
            switch (filterName.getKey()) {
                case "published":
                    this.published = new GqlFilterDateRange((Map) filterName.getValue());
                    break;
                case "modified":
                    this.modified = new GqlFilterDateRange((Map) filterName.getValue());
                    break;
                case "created":
                    this.created = new GqlFilterDateRange((Map) filterName.getValue());
                    break;
                case "author":
                    this.author = (String) filterName.getValue();
                    break;
                case "nodeType":
                    Map<String, ?> nodeTypeMap = (Map) filterName.getValue();
                    // A missing includeSubNodes yields null, which the GqlFilterNodeType
                    // constructor turns into FALSE.
                    this.nodeType = new GqlFilterNodeType((String) nodeTypeMap.get("type"), (Boolean) nodeTypeMap.get("includeSubNodes"));
                    break;
                case "path":
                    this.path = (String) filterName.getValue();
                    break;
                case "custom":
                    this.filterGroups = new GqlFilterGroups((Map) filterName.getValue());
                    break;
                default:
                    throw new DataFetchingException("You must provide only known criterion to filter.");
            }
        }
        // Checked after the loop, so an empty map gets through the switch without error and fails
        // here instead.
        validate(published, modified, created, author, filterGroups, nodeType, path);
    }
    private GqlFilter(GqlFilter filter) {
        this.published = filter.getPublished();
        this.modified = filter.getModified();
        this.created = filter.getCreated();
        this.author = filter.getAuthor();
        this.nodeType = filter.getNodeType();
        this.path = filter.getPath();
        // The group lists are copied because addGroupsToFilter changes them in place. The date
        // ranges and node type are shared, because nothing shown modifies them after construction.
        this.filterGroups = filter.getCustom() == null ? null : filter.getCustom().getCopy();
    }

    public GqlFilter getCopy() {
        return new GqlFilter(this);
    }

    /**
     * Throws only when all seven criteria are null; any single non-null value is enough.
     */
    private void validate(GqlFilterDateRange published, GqlFilterDateRange modified, GqlFilterDateRange created, String author
            , GqlFilterGroups filterGroups, GqlFilterNodeType nodeType, String path) {
        if (published == null && modified == null && created == null && author == null && filterGroups == null && nodeType == null && path == null) {
            throw new DataFetchingException("You must provide at least one criterion to filter.");
        }
    }

    @GraphQLField
    @GraphQLName("published")
    @GraphQLDescription("Published filter")
    public GqlFilterDateRange getPublished() {
        return published;
    }

    @GraphQLField
    @GraphQLName("modified")
    @GraphQLDescription("Modified filter")
    public GqlFilterDateRange getModified() {
        return modified;
    }

    @GraphQLField
    @GraphQLName("created")
    @GraphQLDescription("Created filter")
    public GqlFilterDateRange getCreated() {
        return created;
    }

    @GraphQLField
    @GraphQLName("author")
    @GraphQLDescription("Author filter")
    public String getAuthor() {
        return author;
    }

    @GraphQLField
    @GraphQLName("nodeType")
    @GraphQLDescription("Node type filter")
    public GqlFilterNodeType getNodeType() {
        return nodeType;
    }

    @GraphQLField
    @GraphQLName("custom")
    @GraphQLDescription("Custom filters")
    public GqlFilterGroups getCustom() {
        return filterGroups;
    }

    @GraphQLField
    @GraphQLName("path")
    @GraphQLDescription("Node path filter")
    public String getPath() {
        return path;
    }

    /**
     * Adds the provided groups to the current filterGroups.
     * @param filterGroups list of groups to add to the current filter.
     */
    public void addGroupsToFilter(List<FilterGroup> filterGroups) {
        // With no custom filter yet, the first group's type picks the list the filter is built
        // from, and the remaining groups are then routed by their own type. An empty list throws
        // IndexOutOfBoundsException.
        if (this.filterGroups == null) {//if no custom filter was provided, build it from the provided groups
            // TERM, and any other type, falls to the default branch and is cast to
            // GqlFilterTermGroup.
            switch (filterGroups.get(0).getGroupType()) {
                case RANGE:
                    // limit(1) takes only the first group, and the loop below routes the rest by
                    // type. For example, [range a, term b, range c] gives numberRange [a], then
                    // term [b], then numberRange [a, c].
                    List<GqlFilterNumberRangeGroup> numberRangeGroups = filterGroups.stream().limit(1).map(g -> (GqlFilterNumberRangeGroup) g).collect(Collectors.toList());
                    // The single first group satisfies the GqlFilterGroups rule of at least one
                    // non-empty list. A group whose type does not match its class throws
                    // ClassCastException in the cast above.
                    this.filterGroups = new GqlFilterGroups(null, null, numberRangeGroups);
                    break;
                case DATE_RANGE:
                    List<GqlFilterDateRangeGroup> dateRangeGroups = filterGroups.stream().limit(1).map(g -> (GqlFilterDateRangeGroup) g).collect(Collectors.toList());
                    this.filterGroups = new GqlFilterGroups(null, dateRangeGroups, null);
                    break;
                default:
                    List<GqlFilterTermGroup> termGroups = filterGroups.stream().limit(1).map(g -> (GqlFilterTermGroup) g).collect(Collectors.toList());
                    this.filterGroups = new GqlFilterGroups(termGroups, null, null);
            }
            // Skips index 0 because the constructor above already placed that group.
            for (FilterGroup group : filterGroups.subList(1, filterGroups.size())) {
                this.filterGroups.addGroup(group);
            }
        } else {
            // Appends to the existing lists in place. A filter made by getCopy has its own group
            // lists, so merging into it leaves the original untouched.
            for (FilterGroup group : filterGroups) {
                this.filterGroups.addGroup(group);
            }
        }
    }

    /**
     * Bypasses validation, giving a filter with no criteria and no custom groups.
     */
    public static GqlFilter empty() {
        return new GqlFilter();
    }
}
