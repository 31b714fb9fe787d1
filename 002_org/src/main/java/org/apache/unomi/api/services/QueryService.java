package org.apache.unomi.api.services;

import java.util.Map;

import org.apache.unomi.api.conditions.Condition;
import org.apache.unomi.api.query.AggregateQuery;

/**
 * A service to query data from the persistence service
 */
public interface QueryService {

    /**
     * Retrieves stats on how many items of that type are present for a specific property
     *
     * @param type     the type of item to query
     * @param property the property to query for
     * @return a map of possible value associated to the count of the number of elements having this value for the property
     */
    Map<String, Long> getAggregate(String type, String property);

    /**
     * Retrieves stats on how many items of that type are present for a specific property
     *
     * @param type           the type of item to query
     * @param property       the property to query for
     * @param aggregateQuery the aggregate query to use
     * @return a map of possible value associated to the count of the number of elements having this value for the property
     */
    Map<String, Long> getAggregate(String type, String property, AggregateQuery aggregateQuery);

    /**
     * Retrieves the number of items of the specified query that match the specified condition
     *
     * @param type           the type of item to query
     * @param subCondition   the condition the items must match
     * @return the number of items of the specified query that match the specified condition
     */
    long getQueryCount(String type, Condition subCondition);

    /**
     * Retrieves a single value of a metric for numeric property for all item of the specified condition
     * @param type the type of metric to use (ex avg, stats, min, sum...)
     * @param fieldName the name of the property to compute
     * @param metricsName the values to calculate (possibly comma-separated)
     * @param subCondition a condition to restrict the items for which the metric will be retrieved
     * @return the requested metric
     */
    Map<String, Double> getMetric(String type, String fieldName, String metricsName, Condition subCondition);

}
