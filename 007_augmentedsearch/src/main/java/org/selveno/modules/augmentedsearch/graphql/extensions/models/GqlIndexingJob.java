/*
 * Describes one indexing job for GraphQL as ASIndexingJob: its name, what it indexes and its
 * status, all fixed when it is built.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

/**
 * An indexing job started by an admin mutation.
 */
@GraphQLName("ASIndexingJob")
@GraphQLDescription("An indexing job")
public class GqlIndexingJob {

    /**
     * Only STARTED exists, so every job reported through this type is one that has just been
     * started.
     */
    @GraphQLName("ASJobStatus")
    public enum JobStatus {
        STARTED
    }

    private final String name;
    private final GqlProjectInfo project;
    private final JobStatus status;

    /**
     * Values are stored as given, with no null checks, and there are no setters.
     */
    public GqlIndexingJob(String name, GqlProjectInfo project, JobStatus status) {
        this.name = name;
        this.project = project;
        this.status = status;
    }

    @GraphQLField
    @GraphQLName("name")
    @GraphQLDescription("Job name")
    public String getName() {
        return name;
    }

    @GraphQLField
    @GraphQLName("project")
    @GraphQLDescription("What the job indexes")
    public GqlProjectInfo getProject() {
        return project;
    }

    @GraphQLField
    @GraphQLName("status")
    @GraphQLDescription("Job status")
    public JobStatus getStatus() {
        return status;
    }
}
