/*
 * Wraps an experience content node for GraphQL and looks up the matching Experience from the
 * experience service at construction. Its fields report whether the experience is active and what
 * type it has. They also give a personalized result, resolved against the current HTTP request
 * with the supplied profile and session ids.
 */
package org.selveno.modules.jexperience.graphql.api.experiences;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.schema.DataFetchingEnvironment;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.util.ContextUtil;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.modules.jexperience.graphql.extension.ExperienceRequestWrapper;
import org.selveno.modules.jexperience.graphql.extension.PersonalizedResult;

public class GqlExperience {

    private final Experience experience;

    private final GqlJcrNode node;

    public GqlExperience(GqlJcrNode node){
        this.node = node;
        // Resolved once per wrapper, so every field on this object reads the same Experience.
        this.experience = ExperienceService.getInstance().getExperience(node.getNode());
    }

    @GraphQLField
    @GraphQLDescription("Check if this experience is active")
    public Boolean isActive()  {
        try {
            return experience.isActive();
        } catch (RepositoryException e) {
            // The checked repository error is wrapped, so the failure reaches the GraphQL layer as
            // an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @GraphQLField
    @GraphQLDescription("get Experience type")
    public GqlExperienceType getExperienceType(){
        return new GqlExperienceType(experience.getExperienceType());
    }

    @GraphQLField
    @GraphQLDescription("get a resolved experience")
    public PersonalizedResult resolve(
            @GraphQLName("profileId") @GraphQLDescription("Unomi profile id") String profileId,
            @GraphQLName("sessionId") @GraphQLDescription("Unomi session id") String sessionId,
            DataFetchingEnvironment environment) {
        // Returns null when the GraphQL context carries no HTTP servlet request; otherwise the
        // request is wrapped with the profile and session ids before the result is built.
        AtomicReference<PersonalizedResult> personalizedResult = new AtomicReference<>();
        Optional.ofNullable(ContextUtil.getHttpServletRequest(environment.getContext()))
                .ifPresent(httpServletRequest -> personalizedResult.set(new PersonalizedResult(node, new ExperienceRequestWrapper(httpServletRequest, profileId, sessionId))));
        return personalizedResult.get();
    }
}
