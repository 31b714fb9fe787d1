/*
 * Holds one indexed site's key, path and last indexation times, exposing the times to GraphQL as
 * strings. The Calendar accessors are not GraphQL fields; the string getters read the same fields.
 * The three-argument setIndexationEnd sets the end time and then runs a callback that is expected
 * to store it.
 */
package org.selveno.modules.augmentedsearch.service.models;

import java.util.Calendar;
import java.util.concurrent.Callable;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

/**
 * A site chosen for indexation, with the times of its last indexation as stored on its node.
 */
@GraphQLName("ASIndexedSite")
@GraphQLDescription("A site indexed by Augmented Search")
public class Site {
    private final String siteKey;
    private final String path;
    /**
     * Null until set; each string getter then returns null for that time.
     */
    private Calendar indexationStart;
    private Calendar indexationEnd;
    private Calendar indexationScheduled;

    public Site(String siteKey, String path) {
        this.siteKey = siteKey;
        this.path = path;
    }

    @GraphQLField
    @GraphQLName("siteKey")
    public String getSiteKey() {
        return siteKey;
    }

    @GraphQLField
    @GraphQLName("path")
    public String getPath() {
        return path;
    }

    public Calendar getIndexationStart() {
        return indexationStart;
    }

    public void setIndexationStart(Calendar indexationStart) {
        this.indexationStart = indexationStart;
    }

    public Calendar getIndexationEnd() {
        return indexationEnd;
    }

    public void setIndexationEnd(Calendar indexationEnd) {
        this.indexationEnd = indexationEnd;
    }

    /**
     * Records the time for the workspace just indexed, then runs the callback that stores it.
     */
    public void setIndexationEnd(Calendar indexationEnd, String workspace, Callable<Void> callback) {
        // The field is set before the callback runs, so if storing fails, this object still holds
        // the new end time.
        this.indexationEnd = indexationEnd;
        try {
            callback.call();
        } catch (Exception e) {
            // The workspace serves only to name the failure in the message; the callback's
            // exception is kept as the cause.
            throw new IllegalStateException("Indexation time of site " + siteKey + " in " + workspace + " not recorded", e);
        }
    }

    public Calendar getIndexationScheduled() {
        return indexationScheduled;
    }

    public void setIndexationScheduled(Calendar indexationScheduled) {
        this.indexationScheduled = indexationScheduled;
    }

    @GraphQLField
    @GraphQLName("indexationStart")
    public String getIndexationStartDate() {
        // An instant in UTC, in Instant.toString form ending in Z, whatever time zone the Calendar
        // carries.
        return indexationStart == null ? null : indexationStart.toInstant().toString();
    }

    @GraphQLField
    @GraphQLName("indexationEnd")
    public String getIndexationEndDate() {
        return indexationEnd == null ? null : indexationEnd.toInstant().toString();
    }

    @GraphQLField
    @GraphQLName("indexationScheduled")
    public String getIndexationScheduledDate() {
        return indexationScheduled == null ? null : indexationScheduled.toInstant().toString();
    }
}
