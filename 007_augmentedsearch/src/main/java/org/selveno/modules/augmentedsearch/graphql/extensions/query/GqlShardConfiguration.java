/*
 * GraphQL value object describing a shard layout: primary shard count, replica count, heap
 * available per shard, average shard size, and whether the shard count divides evenly across data
 * nodes. Values are set once through the constructor and read back through annotated getters, with
 * no computation done here.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.query;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;

@GraphQLDescription("Sharding configuration details")
public class GqlShardConfiguration {
    int primaryCount;
    int replicas;
    long heapPerShard;
    long averageShardSize;
    boolean isDivisible;


    /**
     * Arguments are positional: number becomes primaryCount and shardSize becomes
     * averageShardSize, so callers must pass them in this order.
     */
    public GqlShardConfiguration(int number, int replicas, long heapPerShard, long shardSize, boolean isDivisble) {
        primaryCount = number;
        this.replicas = replicas;
        this.heapPerShard = heapPerShard;
        this.averageShardSize = shardSize;
        this.isDivisible = isDivisble;
    }

    @GraphQLField
    @GraphQLDescription("Number of primary shards")
    public int getPrimaryCount() {
        return primaryCount;
    }

    @GraphQLField
    @GraphQLDescription("Number of replicas")
    public int getReplicas() {
        return replicas;
    }

    @GraphQLField
    @GraphQLDescription("Available heap memory per shard")
    public long getHeapPerShard() {
        return heapPerShard;
    }

    @GraphQLField
    @GraphQLDescription("Average shard size, based on the current index size")
    public long getAverageShardSize() {
        return averageShardSize;
    }

    @GraphQLField
    @GraphQLDescription("Is the number of shards evenly divisible by number of " +
            "data nodes")
    public boolean isDivisible() {
        return isDivisible;
    }
}
