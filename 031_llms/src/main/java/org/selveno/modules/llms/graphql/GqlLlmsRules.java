/*
 * Wraps the service's rules record for one site, reading each configured limit and type list from
 * it when the field is resolved. It holds nothing else and computes nothing.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.List;

import org.selveno.modules.llms.service.LlmsService;

/** Which pages generation leaves out and how many it lists, as configured. */
@GraphQLName("LlmsRules")
@GraphQLDescription("Which pages generation leaves out and how many it lists, as configured")
public class GqlLlmsRules {

    /**
     * Must be non-null, as every getter dereferences it.
     */
    private final LlmsService.Rules rules;

    public GqlLlmsRules(LlmsService.Rules rules) {
        this.rules = rules;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Node types of the pages left out of both files; their sub-pages are still listed")
    public List<String> getExcludedTypes() {
        // Types here drop only the page itself, and its sub-pages stay eligible. excludedTreeTypes
        // differs: it drops the whole subtree.
        return rules.excludedTypes();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Node types of the pages left out of both files with all their sub-pages")
    public List<String> getExcludedTreeTypes() {
        return rules.excludedTreeTypes();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Most pages one file lists")
    public int getMaxPages() {
        return rules.maxPages();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Levels of pages below the home page that are listed")
    public int getMaxDepth() {
        return rules.maxDepth();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Node types a page must carry to be listed; empty when every page is listed")
    public List<String> getIncludedTypes() {
        // An empty list means no type is required, not that nothing is listed.
        return rules.includedTypes();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Most contents shown as a page of their own one file lists; 0 when none is listed")
    public int getMaxMainResources() {
        // 0 turns off the listing of such contents rather than meaning no limit.
        return rules.maxMainResources();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("True when images are written in llms-full.txt")
    public boolean isKeepImages() {
        return rules.keepImages();
    }
}
