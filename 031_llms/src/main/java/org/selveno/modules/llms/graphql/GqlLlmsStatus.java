/*
 * Exposes the publication status of a site's llms.txt and llms-full.txt as the GraphQL type
 * LlmsStatus. It wraps an LlmsService.Status and hands each of its two parts to a
 * GqlLlmsFileStatus.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.modules.llms.service.LlmsService;

/** GraphQL type for the publication status of a site's two files. */
@GraphQLName("LlmsStatus")
@GraphQLDescription("Publication status of a site's llms.txt and llms-full.txt")
public class GqlLlmsStatus {

    private final LlmsService.Status status;

    public GqlLlmsStatus(LlmsService.Status status) {
        this.status = status;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Status of llms.txt")
    public GqlLlmsFileStatus getLlms() {
        // A new wrapper is built on each resolution; it holds only the part returned by the record
        // accessor.
        return new GqlLlmsFileStatus(status.llms());
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Status of llms-full.txt")
    public GqlLlmsFileStatus getLlmsFull() {
        return new GqlLlmsFileStatus(status.llmsFull());
    }
}
