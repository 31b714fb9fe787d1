/*
 * Turns the custom part of a GraphQL search filter into Elasticsearch clauses added to a bool
 * query the caller supplies. applyCustomFilters is the only entry point. It passes term groups,
 * then date-range groups, then number-range groups to a build method that routes each group by its
 * AND or OR operation. AND groups add one must clause per entry straight onto the shared query. OR
 * groups collect their entries as should clauses of a fresh bool query, which is then added as a
 * single must clause. Any entry whose field contains jgql:nodes is wrapped in a nested query
 * first.
 */
package org.selveno.modules.augmentedsearch.graphql;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.FilterGroup;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterCustomTerm;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterDateRangeGroup;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterExtendedDateRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterGroups;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterNumberRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterNumberRangeGroup;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterTermGroup;
import org.selveno.modules.augmentedsearch.graphql.extensions.util.PropertyTransformations;

final class GQLSearchCustomFiltersHelper {

    /**
     * Only static methods are offered; the private constructor prevents instances.
     */
    private GQLSearchCustomFiltersHelper() {
        // no op
    }

    /**
     * Changes termsFilterQuery in place and returns nothing; a filter without a custom part leaves
     * it untouched. Each of the three group lists is optional and a null list is skipped, so a
     * filter with only number ranges adds only range clauses. filter itself is dereferenced at
     * once, so it must not be null.
     */
    static void applyCustomFilters(BoolQueryBuilder termsFilterQuery, GqlFilter filter) {
        GqlFilterGroups filterGroups = filter.getCustom();
        if (filterGroups == null) {
            return;
        }
        List<GqlFilterTermGroup> termGroups = filterGroups.getTerm();
        if (termGroups != null) {
            buildTermsFilters(termsFilterQuery, termGroups);
        }
        List<GqlFilterDateRangeGroup> dateRangeGroups = filterGroups.getDateRange();
        if (dateRangeGroups != null) {
            buildDateRangeFilters(termsFilterQuery, dateRangeGroups);
        }
        List<GqlFilterNumberRangeGroup> numberRangeGroups = filterGroups.getNumberRange();
        if (numberRangeGroups != null) {
            buildNumberRangeFilters(termsFilterQuery, numberRangeGroups);
        }
    }

    /**
     * Each group adds its own clauses to the same query, so separate groups are combined as AND. A
     * group whose operation is neither AND nor OR adds nothing; the same holds in the two build
     * methods below.
     */
    private static void buildNumberRangeFilters(BoolQueryBuilder termsFilterQuery, List<GqlFilterNumberRangeGroup> numberRangeGroups) {
        for (GqlFilterNumberRangeGroup group : numberRangeGroups) {
            if (group.getOperation().equals(FilterGroup.Operation.AND)) {
                addAndNumberRanges(termsFilterQuery, group);
            } else if (group.getOperation().equals(FilterGroup.Operation.OR)) {
                addOrNumberRanges(termsFilterQuery, group);
            }
        }
    }

    private static void buildDateRangeFilters(BoolQueryBuilder termsFilterQuery, List<GqlFilterDateRangeGroup> dateRangeGroups) {
        for (GqlFilterDateRangeGroup group : dateRangeGroups) {
            if (group.getOperation().equals(FilterGroup.Operation.AND)) {
                addAndDateRanges(termsFilterQuery, group);
            } else if (group.getOperation().equals(FilterGroup.Operation.OR)) {
                addOrDateRanges(termsFilterQuery, group);
            }
        }
    }

    private static void buildTermsFilters(BoolQueryBuilder termsFilterQuery, List<GqlFilterTermGroup> termGroups) {
        for (GqlFilterTermGroup group : termGroups) {
            if (group.getOperation().equals(FilterGroup.Operation.AND)) {
                addAndTerms(termsFilterQuery, group);
            } else if (group.getOperation().equals(FilterGroup.Operation.OR)) {
                addOrTerms(termsFilterQuery, group);
            }
        }
    }

    /**
     * A document passes the group if at least one term matches. Each term becomes a should clause,
     * and the whole disjunction is then required once. No missing-value check is made here, so
     * every term is read through its value.
     */
    private static void addOrTerms(BoolQueryBuilder termsFilterQuery, GqlFilterTermGroup group) {
        BoolQueryBuilder disjunctiveFilter = QueryBuilders.boolQuery();
        for (GqlFilterCustomTerm term : group.getTerms()) {
            String field = term.getField();
            // A value of the form reg:pattern is sent as a regular expression made of everything
            // after the first reg:, so reg:doc.* queries the pattern doc.*. Any other value is an
            // exact term match.
            if (term.getValue().startsWith("reg:")) {
                QueryBuilder query = QueryBuilders.regexpQuery(
                        PropertyTransformations.transformJCRPropertyToField(field),
                        StringUtils.substringAfter(term.getValue(), "reg:"));
                // The nested path is the raw field up to its first dot, so jgql:nodes.title gives
                // the path jgql:nodes, while the inner query uses the transformed field name.
                // ScoreMode.Total sums the scores of the matching nested entries.
                if (field.contains("jgql:nodes")) {
                    String path = field.split("\\.")[0];
                    query = QueryBuilders.nestedQuery(path, query, ScoreMode.Total);
                }
                disjunctiveFilter.should(query);
            } else {
                QueryBuilder query = QueryBuilders.termQuery(
                        PropertyTransformations.transformJCRPropertyToField(field), term.getValue());
                if (field.contains("jgql:nodes")) {
                    String path = field.split("\\.")[0];
                    query = QueryBuilders.nestedQuery(path, query, ScoreMode.Total);
                }
                disjunctiveFilter.should(query);
            }
        }
        // With an empty terms list the disjunction has no clauses, and a bool query with no
        // clauses matches every document.
        termsFilterQuery.must(disjunctiveFilter);
    }

    /**
     * Every term must hold, because each one adds its own clause directly to termsFilterQuery.
     */
    private static void addAndTerms(BoolQueryBuilder termsFilterQuery, GqlFilterTermGroup group) {
        for (GqlFilterCustomTerm term : group.getTerms()) {
            String field = term.getField();
            // A term flagged as a missing value selects documents that lack the field: an exists
            // query is placed in mustNot, and the term's value is never read. For a jgql:nodes
            // field the exists check is nested first, so a document is excluded when any of its
            // nested entries has the field.
            if (term.isMissingValue()) {
                QueryBuilder exists = QueryBuilders.existsQuery(PropertyTransformations.transformJCRPropertyToField(field));
                if (field.contains("jgql:nodes")) {
                    String path = field.split("\\.")[0];
                    exists = QueryBuilders.nestedQuery(path, exists, ScoreMode.Total);
                }
                termsFilterQuery.mustNot(exists);
            } else if (term.getValue().startsWith("reg:")) {
                QueryBuilder query = QueryBuilders.regexpQuery(
                        PropertyTransformations.transformJCRPropertyToField(field),
                        StringUtils.substringAfter(term.getValue(), "reg:"));
                if (field.contains("jgql:nodes")) {
                    String path = field.split("\\.")[0];
                    query = QueryBuilders.nestedQuery(path, query, ScoreMode.Total);
                }
                termsFilterQuery.must(query);
            } else {
                QueryBuilder query = QueryBuilders.termQuery(
                        PropertyTransformations.transformJCRPropertyToField(field), term.getValue());
                if (field.contains("jgql:nodes")) {
                    String path = field.split("\\.")[0];
                    query = QueryBuilders.nestedQuery(path, query, ScoreMode.Total);
                }
                termsFilterQuery.must(query);
            }
        }
    }

    /**
     * A document passes the group if it falls inside at least one range. The should clauses are
     * gathered in disjunctiveFilter and added as one must clause.
     */
    private static void addOrDateRanges(BoolQueryBuilder termsFilterQuery, GqlFilterDateRangeGroup dateRangeGroup) {
        BoolQueryBuilder disjunctiveFilter = QueryBuilders.boolQuery();
        for (GqlFilterExtendedDateRange range : dateRangeGroup.getRanges()) {
            String field = range.getField();
            if (field.contains("jgql:nodes")) {
                String path = field.split("\\.")[0];
                disjunctiveFilter.should(QueryBuilders.nestedQuery(path,
                        getDateRangeQuery(PropertyTransformations.transformJCRPropertyToField(field),
                                range.getBefore(), range.getAfter(), range.getEqual()), ScoreMode.Total));
            } else {
                disjunctiveFilter.should(
                        getDateRangeQuery(PropertyTransformations.transformJCRPropertyToField(field),
                                range.getBefore(), range.getAfter(), range.getEqual()));
            }
        }
        termsFilterQuery.must(disjunctiveFilter);
    }

    /**
     * Each range becomes its own must clause, so two ranges on the same field intersect.
     */
    private static void addAndDateRanges(BoolQueryBuilder termsFilterQuery, GqlFilterDateRangeGroup dateRangeGroup) {
        for (GqlFilterExtendedDateRange range : dateRangeGroup.getRanges()) {
            String field = range.getField();
            if (field.contains("jgql:nodes")) {
                String path = field.split("\\.")[0];
                termsFilterQuery.must(QueryBuilders.nestedQuery(path,
                        getDateRangeQuery(PropertyTransformations.transformJCRPropertyToField(field),
                                range.getBefore(), range.getAfter(), range.getEqual()), ScoreMode.Total));
            } else {
                termsFilterQuery.must(
                        getDateRangeQuery(PropertyTransformations.transformJCRPropertyToField(field),
                                range.getBefore(), range.getAfter(), range.getEqual()));
            }
        }
    }

    /**
     * Built the same way as addOrDateRanges, but with numeric bounds.
     */
    private static void addOrNumberRanges(BoolQueryBuilder termsFilterQuery, GqlFilterNumberRangeGroup numberRangeGroup) {
        BoolQueryBuilder disjunctiveFilter = QueryBuilders.boolQuery();
        for (GqlFilterNumberRange range : numberRangeGroup.getRanges()) {
            String field = range.getField();
            // Fields under jgql:nodes are wrapped in a nested query. The
            // path is the part before the first dot.
            if (field.contains("jgql:nodes")) {
                String path = field.split("\\.")[0];
                disjunctiveFilter.should(QueryBuilders.nestedQuery(path,
                        getNumberQuery(PropertyTransformations.transformJCRPropertyToField(field),
                                range.getLt(), range.getGt(), range.getLte(), range.getGte()), ScoreMode.Total));
            } else {
                disjunctiveFilter.should(
                        getNumberQuery(PropertyTransformations.transformJCRPropertyToField(field),
                                range.getLt(), range.getGt(), range.getLte(), range.getGte()));
            }
        }
        termsFilterQuery.must(disjunctiveFilter);
    }

    /**
     * Adds one required range clause per entry, so every number range in the group must match.
     */
    private static void addAndNumberRanges(BoolQueryBuilder termsFilterQuery, GqlFilterNumberRangeGroup numberRangeGroup) {
        for (GqlFilterNumberRange range : numberRangeGroup.getRanges()) {
            String field = range.getField();
            if (field.contains("jgql:nodes")) {
                String path = field.split("\\.")[0];
                termsFilterQuery.must(QueryBuilders.nestedQuery(path,
                        getNumberQuery(PropertyTransformations.transformJCRPropertyToField(field),
                                range.getLt(), range.getGt(), range.getLte(), range.getGte()), ScoreMode.Total));
            } else {
                termsFilterQuery.must(
                        getNumberQuery(PropertyTransformations.transformJCRPropertyToField(field),
                                range.getLt(), range.getGt(), range.getLte(), range.getGte()));
            }
        }
    }

    /**
     * Builds a range from three optional string bounds that are passed through unparsed. before is
     * an exclusive upper bound and after an inclusive lower bound, so after=A with before=B
     * selects A <= value < B. equal is applied last and sets both bounds to the same value. The
     * builder keeps only one upper and one lower bound, so equal replaces any before or after
     * value and the query matches exactly equal.
     */
    private static RangeQueryBuilder getDateRangeQuery(String field, String before, String after, String equal) {
        RangeQueryBuilder range = QueryBuilders.rangeQuery(field);
        if (before != null) {
            range.lt(before);
        }
        if (after != null) {
            range.gte(after);
        }
        if (equal != null) {
            range.lte(equal);
            range.gte(equal);
        }
        return range;
    }

    /**
     * Applies each non-null bound in the order lt, gt, lte, gte. The builder keeps a single upper
     * bound and a single lower bound, so a later call replaces an earlier one. For example, lt=10
     * with lte=5 gives value <= 5, and gt=1 with gte=3 gives value >= 3.
     */
    private static RangeQueryBuilder getNumberQuery(String field, Double lt, Double gt, Double lte, Double gte) {
        RangeQueryBuilder query = QueryBuilders.rangeQuery(field);
        if (lt != null) {
            query.lt(lt);
        }
        if (gt != null) {
            query.gt(gt);
        }
        if (lte != null) {
            query.lte(lte);
        }
        if (gte != null) {
            query.gte(gte);
        }
        return query;
    }
}
