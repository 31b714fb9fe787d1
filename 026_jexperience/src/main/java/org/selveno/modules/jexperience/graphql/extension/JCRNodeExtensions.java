/*
 * Adds two fields to the GraphQL JCR node type. The deprecated field builds a personalized result
 * for the node from the current HTTP request, using the profile and session ids the caller passes.
 * asExperience exposes the experience fields for the node. Each field builds its result from the
 * node held by this extension instance.
 */
package org.selveno.modules.jexperience.graphql.extension;

import graphql.annotations.annotationTypes.GraphQLDeprecate;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;
import graphql.schema.DataFetchingEnvironment;

import javax.servlet.http.HttpServletRequest;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.util.ContextUtil;
import org.selveno.modules.jexperience.graphql.api.experiences.GqlExperience;

@GraphQLTypeExtension(GqlJcrNode.class)
public class JCRNodeExtensions {

    private final GqlJcrNode node;

    public JCRNodeExtensions(GqlJcrNode node) {
        this.node = node;
    }

    @GraphQLField
    @GraphQLDeprecate("Use asExperience instead")
    public PersonalizedResult getJExperience(@GraphQLName("profileId") @GraphQLDescription("Unomi profile id") String profileId,
                                             @GraphQLName("sessionId") @GraphQLDescription("Unomi session id") String sessionId,
                                             final DataFetchingEnvironment environment) {
        HttpServletRequest httpRequest = ContextUtil.getHttpServletRequest(environment.getContext());
        // If the GraphQL context yields no HTTP request, the field resolves to null instead of
        // failing.
        if (httpRequest == null) {
            return null;
        }
        // The wrapper lets PersonalizedResult read the given ids as request attributes; a null id
        // falls back to the wrapped request's own attribute.
        return new PersonalizedResult(node, new ExperienceRequestWrapper(httpRequest, profileId, sessionId));
    }

    @GraphQLField
    @GraphQLDescription("Give access to the experience fields for the current node")
    public GqlExperience asExperience() {
        return new GqlExperience(node);
    }
}
