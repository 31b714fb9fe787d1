/*
 * Exposes two GraphQL query fields that compute statistics on a form's submission dates with
 * Elasticsearch aggregations. Both fields get the storage service from the Spring context. The
 * service resolves the form's connection and its submission index name, and a request is sent only
 * when that index exists. formResultsAverage averages the number of submissions per day, week,
 * month or year. formResultsLastDays counts the submissions since the start of a day a given
 * number of days back.
 */
package org.selveno.modules.formfactory.elasticsearch.api.query.formresultscount;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.range.date.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.formfactory.elasticsearch.api.query.FFESQuery;
import org.selveno.modules.formfactory.elasticsearch.api.query.GqlFormWrongInputException;
import org.selveno.modules.formfactory.elasticsearch.api.query.QueryUtils;
import org.selveno.modules.formfactory.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.SpringContextSingleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GraphQL type extension
 * providing fields to the {@link FFESQuery} type
 */
@GraphQLTypeExtension(FFESQuery.class)
public class Extension {
    private static Logger logger = LoggerFactory.getLogger(Extension.class);

    /**
     * Picks the date-histogram interval whose per-bucket submission counts formResultsAverage
     * averages.
     */
    public enum AverageBy {
        @GraphQLDescription("Average by day")
        DAY,
        @GraphQLDescription("Average by week")
        WEEK,
        @GraphQLDescription("Average by month")
        MONTH,
        @GraphQLDescription("Average by year")
        YEAR
    }

    @GraphQLField
    public static Double formResultsAverage(@GraphQLNonNull @GraphQLName("formId") @GraphQLDescription("form identifier") String formId,
                                            @GraphQLNonNull @GraphQLName("averageBy") @GraphQLDescription("time period to calculate average over") AverageBy averageBy) {
        // Both the connection and the index name are resolved per form by this service, so
        // different forms can sit on different clusters or indices.
        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            TransportClient esConnection = fss.getElasticsearchConnectionByForm(formId);
            String indexName = fss.getSubmissionIndexName(formId);

            // When the submission index is absent, the caller gets an error rather than an average
            // of zero.
            if (!QueryUtils.doesIndexExist(esConnection, indexName)) {
                throw new DataFetchingException("No data available");
            }

            // One builder serves every case; only the branch that matches averageBy adds the
            // aggregations and runs the request.
            SearchRequestBuilder searchRequestBuilder = esConnection
                    .prepareSearch(indexName);

            switch (averageBy) {
                case DAY:
                    // Size 0 returns no hits, only aggregations. The histogram buckets submissions
                    // by submissionDate, and avg_bucket averages each bucket's document count
                    // through the path "per_day._count"; for example, two daily buckets holding 2
                    // and 4 submissions give 3.0.
                    SearchResponse response = searchRequestBuilder
                            .setSize(0)
                            .addAggregation(
                                AggregationBuilders.dateHistogram("per_day")
                                        .field("submissionDate")
                                        .dateHistogramInterval(DateHistogramInterval.DAY)
                            ).addAggregation(PipelineAggregatorBuilders.avgBucket("avg_per_day", "per_day._count")
                            ).get();

                    // The cast holds because the pipeline aggregation yields a single numeric
                    // value, looked up by the name it was given above.
                    NumericMetricsAggregation.SingleValue value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("avg_per_day");

                    // The average is NaN when there are no buckets at all, such as an existing
                    // index with no submissions, and that case is reported as 0.
                    return Double.isNaN(value.value()) ? 0 : value.value();
                // Same request as the daily case, but with weekly buckets and names ending in
                // "_week".
                case WEEK:
                    response = searchRequestBuilder
                            .setSize(0)
                            .addAggregation(
                                    AggregationBuilders.dateHistogram("per_week")
                                            .field("submissionDate")
                                            .dateHistogramInterval(DateHistogramInterval.WEEK)
                            ).addAggregation(PipelineAggregatorBuilders.avgBucket("avg_per_week", "per_week._count")
                            ).get();

                    value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("avg_per_week");

                    return Double.isNaN(value.value()) ? 0 : value.value();
                // Monthly buckets, so the average is the number of submissions per calendar month.
                case MONTH:
                    response = searchRequestBuilder
                            .setSize(0)
                            .addAggregation(
                                    AggregationBuilders.dateHistogram("per_month")
                                            .field("submissionDate")
                                            .dateHistogramInterval(DateHistogramInterval.MONTH)
                            ).addAggregation(PipelineAggregatorBuilders.avgBucket("avg_per_month", "per_month._count")
                            ).get();

                    value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("avg_per_month");

                    return Double.isNaN(value.value()) ? 0 : value.value();
                // Yearly buckets, so the average is the number of submissions per calendar year.
                case YEAR:
                    response = searchRequestBuilder
                            .setSize(0)
                            .addAggregation(
                                    AggregationBuilders.dateHistogram("per_year")
                                            .field("submissionDate")
                                            .dateHistogramInterval(DateHistogramInterval.YEAR)
                            ).addAggregation(PipelineAggregatorBuilders.avgBucket("avg_per_year", "per_year._count")
                            ).get();

                    value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("avg_per_year");

                    return Double.isNaN(value.value()) ? 0 : value.value();
            }
        } catch (FormFactoryElasticSearchStorageException e) {
            // Storage failures are logged with their cause, but the caller only sees a generic
            // message.
            logger.error("Error with storage while calculating averages", e);
            throw new DataFetchingException("Error with storage while calculating averages");
        }
        // Reached only when the switch matched no case.
        throw new GqlFormWrongInputException("You supplied an incorrect value for averageBy parameter");
    }

    /**
     * Counts the submissions whose submissionDate falls at or after the start of the day lastDays
     * days ago. It returns 0 when the index is missing or storage fails, and such a failure is
     * only logged, not rethrown.
     */
    @GraphQLField
    public static Double formResultsLastDays(@GraphQLNonNull @GraphQLName("formId") @GraphQLDescription("form identifier") String formId,
                                             @GraphQLNonNull @GraphQLName("lastDays") @GraphQLDescription("submissions count within the last number of days") int lastDays) {
        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        try {
            TransportClient esConnection = fss.getElasticsearchConnectionByForm(formId);
            String indexName = fss.getSubmissionIndexName(formId);

            if(QueryUtils.doesIndexExist(esConnection, indexName)) {

                // setSource comes first because it replaces the request's whole source; the
                // setSize and addAggregation calls after it then write into that new source and
                // are kept.
                SearchResponse response = esConnection
                        .prepareSearch(indexName)
                        .setSource(new SearchSourceBuilder()
                                .size(0))
                        .setSize(0)
                        .addAggregation(
                                AggregationBuilders.dateRange("total_over_period")
                                        .field("submissionDate")
                                        .addUnboundedFrom(String.format("now-%sd/d", lastDays))
                        ).addAggregation(
                                PipelineAggregatorBuilders.sumBucket("total_over_period_count", "total_over_period._count")
                        )
                        .get();

                // The date range has one bucket, from "now-Nd/d" (now minus N days, rounded down
                // to the start of that day) with no upper bound, so summing its count gives that
                // count; with lastDays 7, the bucket starts at midnight seven days back.
                NumericMetricsAggregation.SingleValue value = (NumericMetricsAggregation.SingleValue) response.getAggregations().asMap().get("total_over_period_count");

                return value.value();
            }
        } catch (FormFactoryElasticSearchStorageException e) {
            logger.error("Error with storage while calculating sum over last X days", e);
        }

        return 0D;
    }

}
