/*
 * Presents one snapshot of a background generation: its counts, the per-page list, and the
 * finished file or the error. Each call to generationProgress builds a new one from
 * job.snapshot(), so a client polls again to see later state.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.modules.llms.service.GenerationJob;

/** How far a generation is, and the file when it is over. */
@GraphQLName("LlmsProgress")
@GraphQLDescription("How far a generation of llms-full.txt is, and the file once it is finished")
public class GqlLlmsProgress {

    private final GenerationJob.Snapshot snapshot;

    public GqlLlmsProgress(GenerationJob.Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("False while the site is still being read: the pages are not known yet")
    public boolean isStarted() {
        return snapshot.started();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Pages to render")
    public int getTotal() {
        // Counted from the page list, so it reads 0 while the pages are not known yet.
        return snapshot.pages().size();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Pages no longer pending")
    public int getDone() {
        // Taken from the snapshot rather than counted here from the page states.
        return snapshot.done();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("The pages, in the order of the file")
    public List<GqlLlmsPageProgress> getPages() {
        // Builds a fresh wrapper for each page on every resolution, keeping the snapshot's order.
        return snapshot.pages().stream().map(GqlLlmsPageProgress::new).toList();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("True once the generation is over, with a file or with an error")
    public boolean isFinished() {
        return snapshot.finished();
    }

    @GraphQLField
    @GraphQLDescription("Why the generation failed, when it did")
    public String getError() {
        return snapshot.error();
    }

    @GraphQLField
    @GraphQLDescription("The generated file, once finished without error")
    public GqlLlmsGeneration getGeneration() {
        // The record may hold no generation, before the end or after an error; null is passed
        // through instead of being wrapped.
        return snapshot.generation() == null ? null : new GqlLlmsGeneration(snapshot.generation());
    }
}
