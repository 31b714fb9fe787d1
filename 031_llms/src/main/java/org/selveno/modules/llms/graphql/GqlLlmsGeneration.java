/*
 * Adapts a generation result from the service into the object the page reads after generate, or
 * once a background generation has finished. Each field reads straight from the wrapped record.
 * Nothing is computed or stored here, and nothing is saved.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.modules.llms.service.LlmsService;

/** A generated file as the page shows it: to read, never saved by itself. */
@GraphQLName("LlmsGeneration")
@GraphQLDescription("A generated llms.txt or llms-full.txt, not saved")
public class GqlLlmsGeneration {

    /**
     * Must be non-null, since every getter dereferences it.
     */
    private final LlmsService.Generation generation;

    public GqlLlmsGeneration(LlmsService.Generation generation) {
        this.generation = generation;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("The generated file")
    public String getContent() {
        return generation.content();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Pages the file lists or holds")
    public int getPages() {
        return generation.pages();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Public URLs of the pages that could not be rendered, left out of the file")
    public List<String> getFailedPages() {
        return generation.failedPages();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("True when the page or size limit of the module configuration cut the file")
    public boolean isTruncated() {
        return generation.truncated();
    }

    @GraphQLField
    @GraphQLDescription("Which limit cut the file: pages (more pages than one file lists), size (the file is full) or time (the generation ran out of time); null when nothing was cut")
    public String getCutBy() {
        return generation.cutBy();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("How many listed pages were not written because the file had reached its size limit")
    public int getSkipped() {
        // Counted apart from failedPages: a page can be listed yet left unwritten once the size
        // limit is reached.
        return generation.skipped();
    }
}
