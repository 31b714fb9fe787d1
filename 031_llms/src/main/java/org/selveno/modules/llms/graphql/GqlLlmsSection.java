/*
 * Wraps one section reference from the service as a GraphQL object: a page with its path, its
 * title and whether it already carries files.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.modules.llms.service.LlmsService;

/** A page a section file can be attached to. */
@GraphQLName("LlmsSection")
@GraphQLDescription("A page that has, or can be given, its own llms.txt for the pages below it")
public class GqlLlmsSection {

    /**
     * Must be non-null; each getter dereferences it.
     */
    private final LlmsService.SectionRef section;

    public GqlLlmsSection(LlmsService.SectionRef section) {
        this.section = section;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Repository path of the page")
    public String getPath() {
        // A repository path rather than a public URL, the kind of value the path arguments of
        // save, status and generate describe.
        return section.path();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Title of the page")
    public String getTitle() {
        return section.title();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("True when the page already carries an llms.txt or an llms-full.txt")
    public boolean isHasFiles() {
        return section.hasFiles();
    }
}
