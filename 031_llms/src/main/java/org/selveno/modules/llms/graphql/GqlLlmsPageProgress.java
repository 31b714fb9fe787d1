/*
 * Wraps one page entry of a generation snapshot for GraphQL, reading its title, URL and state when
 * each field is resolved.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.modules.llms.service.GenerationJob;

/** A page of a generation, and what became of it. */
@GraphQLName("LlmsPageProgress")
@GraphQLDescription("A page of a generation of llms-full.txt and what became of it")
public class GqlLlmsPageProgress {

    /**
     * Must be non-null, since each getter dereferences it.
     */
    private final GenerationJob.PageProgress page;

    public GqlLlmsPageProgress(GenerationJob.PageProgress page) {
        this.page = page;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Title of the page")
    public String getTitle() {
        return page.title();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Public URL of the page")
    public String getUrl() {
        return page.url();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("PENDING, RENDERED (written in the file), EMPTY (nothing to read, left out) or FAILED (left out)")
    public String getState() {
        // The enum constant's name is sent as text, so a page that could not be rendered reads
        // FAILED. Renaming a constant changes what clients receive.
        return page.state().name();
    }
}
