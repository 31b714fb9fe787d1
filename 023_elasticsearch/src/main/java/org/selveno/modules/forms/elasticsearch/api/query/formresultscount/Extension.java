/*
 * Answers two statistics queries about a form's stored submissions, both added to the FFESQuery
 * GraphQL type. Each method fetches the FormESStorageService bean from the Spring context and uses
 * it to resolve the form's Elasticsearch client and submission index. It checks the index with
 * QueryUtils.doesIndexExist, then sends a search of size zero whose only payload is aggregations
 * over the submissionDate field. formResultsAverage groups submissions by calendar period and
 * averages the group counts, while formResultsLastDays counts submissions in a rolling window of
 * days. Calls share no state beyond the static logger.
 */
package org.selveno.modules.forms.elasticsearch.api.query.formresultscount;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import java.io.IOException;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.PipelineAggregatorBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.forms.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.forms.elasticsearch.api.query.GqlFormWrongInputException;
import org.selveno.modules.forms.elasticsearch.api.query.QueryUtils;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.SpringContextSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods annotated with GraphQLField become extra fields on FFESQuery; the class keeps no
 * instance state.
 */
@GraphQLTypeExtension(FFESQuery.class)
public class Extension {
    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    /**
     * Returns the mean number of submissions per period, from a date histogram with one bucket per
     * day, week, month or year and an avg_bucket pipeline over the bucket doc counts. For example,
     * if per_day holds two buckets with 3 and 5 submissions, the result is 4.0. A missing index
     * raises DataFetchingException rather than returning 0. I/O and storage failures are logged
     * and rethrown as DataFetchingException.
     */
    @GraphQLField
    public static Double formResultsAverage(@GraphQLNonNull @GraphQLName("formId") @GraphQLDescription("form identifier") String formId,
                                            @GraphQLNonNull @GraphQLName("averageBy") @GraphQLDescription("time period to calculate average over") AverageBy averageBy) {

        FormESStorageService fss = (FormESStorageService)SpringContextSingleton.getBean("FormESStorageService");
        try {
            RestHighLevelClient esConnection = fss.getElasticsearchConnectionByForm(formId);
            String indexName = fss.getSubmissionIndexName(formId);
            // Checked before any search is built, so a form without a submission index fails with
            // the fixed "No data available" message.
            if (!QueryUtils.doesIndexExist(esConnection,indexName)) {
                throw new DataFetchingException("No data available");
            }
            SearchRequest searchRequest = new SearchRequest(indexName);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchRequest.source(searchSourceBuilder);
            // The cases differ only in the histogram interval and the aggregation names. The path
            // "per_x._count" given to avgBucket must name the histogram, and the key read from the
            // response must name the avgBucket aggregation, or Map.get returns null.
            switch (averageBy) {
                case DAY:
                    // size(0) asks for no hit documents, so the response carries only the
                    // aggregations.
                    searchSourceBuilder.size(0)
                            .aggregation(AggregationBuilders.dateHistogram("per_day")
                                    .field("submissionDate")
                                    .dateHistogramInterval(DateHistogramInterval.DAY))
                            .aggregation(PipelineAggregatorBuilders.avgBucket("avg_per_day", "per_day._count"));
                    // The WEEK, MONTH and YEAR cases reuse response and value, which are declared
                    // here, because all cases share the switch block's scope; moving or deleting
                    // this case would break them.
                    SearchResponse response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
                    NumericMetricsAggregation.SingleValue value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("avg_per_day");
                    // avg_bucket yields NaN when there are no buckets to average, and that is
                    // reported as 0.
                    return Double.isNaN(value.value()) ? 0 : value.value();

                case WEEK:
                    searchSourceBuilder.size(0)
                            .aggregation(AggregationBuilders.dateHistogram("per_week")
                                    .field("submissionDate")
                                    .dateHistogramInterval(DateHistogramInterval.WEEK))
                            .aggregation(PipelineAggregatorBuilders.avgBucket("avg_per_week", "per_week._count"));
                    response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
                    value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("avg_per_week");
                    return Double.isNaN(value.value()) ? 0 : value.value();

                case MONTH:
                    searchSourceBuilder.size(0)
                            .aggregation(AggregationBuilders.dateHistogram("per_month")
                                    .field("submissionDate")
                                    .dateHistogramInterval(DateHistogramInterval.MONTH))
                            .aggregation(PipelineAggregatorBuilders.avgBucket("avg_per_month", "per_month._count"));
                    response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
                    value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("avg_per_month");
                    return Double.isNaN(value.value()) ? 0 : value.value();

                case YEAR:
                    searchSourceBuilder.size(0)
                            .aggregation(AggregationBuilders.dateHistogram("per_year")
                                    .field("submissionDate")
                                    .dateHistogramInterval(DateHistogramInterval.YEAR))
                            .aggregation(PipelineAggregatorBuilders.avgBucket("avg_per_year", "per_year._count"));
                    response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
                    value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("avg_per_year");
                    Double d = Double.isNaN(value.value()) ? 0 : value.value();
                    return d;
            }
        } catch (IOException | FormFactoryElasticSearchStorageException e) {
            // The stack trace is logged, while the GraphQL caller only receives the fixed message.
            logger.error("Error with storage while calculating averages",e);
            throw new DataFetchingException("Error with storage while calculating averages");
        }

        // Java does not treat an enum switch as exhaustive, so a statement is needed after it.
        // Every current AverageBy constant returns inside the switch, so this line runs only for a
        // constant that has no case.
        throw new GqlFormWrongInputException("You supplied an incorrect value for averageBy parameter");

    }


    /**
     * Counts submissions whose submissionDate is on or after midnight lastDays days ago and
     * returns the count as a Double. A missing index gives 0, and so does any I/O or storage
     * failure after it is logged, which is the same value as a form with no recent submissions.
     */
    @GraphQLField
    public static Double formResultsLastDays(@GraphQLNonNull @GraphQLName("formId") @GraphQLDescription("form identifier") String formId,
                                            @GraphQLNonNull @GraphQLName("lastDays") @GraphQLDescription("submissions count within the last number of days") int lastDays) {

        FormESStorageService fss = (FormESStorageService)SpringContextSingleton.getBean("FormESStorageService");
        try {
            RestHighLevelClient esConnection = fss.getElasticsearchConnectionByForm(formId);
            String indexName = fss.getSubmissionIndexName(formId);
            if (!QueryUtils.doesIndexExist(esConnection,indexName)) {
                return (double)0;
            }

            SearchRequest searchRequest = new SearchRequest(indexName);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchRequest.source(searchSourceBuilder);

            // The date range has a single bucket with only a lower bound. For lastDays 7 the bound
            // is "now-7d/d": seven days before now, rounded down to the start of that day, with no
            // upper limit. sum_bucket then adds the _count of that one bucket, so the total equals
            // that bucket's document count.
            searchSourceBuilder.size(0)
                    .aggregation(AggregationBuilders.dateRange("total_over_period")
                                    .field("submissionDate")
                                    .addUnboundedFrom(String.format("now-%sd/d", lastDays)))
                    .aggregation(PipelineAggregatorBuilders.sumBucket("total_over_period_count", "total_over_period._count"));
            SearchResponse response = esConnection.search(searchRequest, RequestOptions.DEFAULT);
            NumericMetricsAggregation.SingleValue value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("total_over_period_count");
            return value.value();
        } catch (IOException | FormFactoryElasticSearchStorageException e) {
            logger.error("Error with storage while calculating sum over last X days",e);
        }

        return (double)0;
    }


    /**
     * Interval choices for formResultsAverage; each constant needs its own case in that method's
     * switch.
     */
    public enum AverageBy {
        @GraphQLDescription("Average by day") DAY,
        @GraphQLDescription("Average by week") WEEK,
        @GraphQLDescription("Average by month") MONTH,
        @GraphQLDescription("Average by year") YEAR
    }

}
