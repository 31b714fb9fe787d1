/*
 * Exposes one file status from the service as a GraphQL object with two boolean fields, served and
 * current. It holds only the wrapped record and reads each flag from it when the field is
 * resolved, so it keeps no state of its own.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.modules.llms.service.LlmsService;

/** Whether a file is served to visitors and whether what is served is what is saved. */
@GraphQLName("LlmsFileStatus")
@GraphQLDescription("Whether a file is served to visitors and whether what is served is what is saved")
public class GqlLlmsFileStatus {

    /**
     * Must be non-null, since both getters dereference it.
     */
    private final LlmsService.FileStatus status;

    public GqlLlmsFileStatus(LlmsService.FileStatus status) {
        this.status = status;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("True when the file's URL serves a file")
    public boolean isServed() {
        return status.served();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("True when the file served is the file saved")
    public boolean isCurrent() {
        // Independent of served: a file can be served while not current, when what visitors get
        // differs from what is saved.
        return status.current();
    }
}
