/*
 * GraphQL result ASIndexMutationResult, exposing as its jobs field the list of jobs a mutation
 * started.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import java.util.List;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

/**
 * The jobs an indexing mutation started.
 */
@GraphQLName("ASIndexMutationResult")
@GraphQLDescription("Jobs started by an indexing mutation")
public class GqlIndexMutationResult {
    private final List<GqlIndexingJob> jobs;

    public GqlIndexMutationResult(List<GqlIndexingJob> jobs) {
        // Held as passed in, not copied, so the caller's list is what GraphQL reads.
        this.jobs = jobs;
    }

    @GraphQLField
    @GraphQLName("jobs")
    @GraphQLDescription("Started jobs")
    public List<GqlIndexingJob> getJobs() {
        return jobs;
    }
}
