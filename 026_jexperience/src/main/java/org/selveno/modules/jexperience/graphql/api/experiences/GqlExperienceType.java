/*
 * Exposes one experience type for GraphQL: its node type, both as a name and resolved through the
 * node type registry, plus the target and main type reported by the experience type.
 */
package org.selveno.modules.jexperience.graphql.api.experiences;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;

import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.selveno.modules.graphql.provider.dxm.nodetype.GqlJcrNodeType;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;

public class GqlExperienceType {

    private ExperienceType experienceType;

    public GqlExperienceType(ExperienceType experienceType) {
        this.experienceType = experienceType;
    }

    @GraphQLField
    @GraphQLDescription("Get the primary node type of the experience node")
    public GqlJcrNodeType getPrimaryNodeType() {
        try {
            // Looks the name up in the registry on each call; an unregistered name surfaces as an
            // unchecked exception wrapping NoSuchNodeTypeException.
            return new GqlJcrNodeType(NodeTypeRegistry.getInstance().getNodeType(experienceType.getNodeType()));
        } catch (NoSuchNodeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    @GraphQLField
    @GraphQLDescription("Get the primary node type name of the experience node")
    public String getPrimaryNodeTypeName() {
        // Returns the raw name without a registry lookup, so it still answers when
        // getPrimaryNodeType would throw.
        return experienceType.getNodeType();
    }

    @GraphQLField
    @GraphQLDescription("Get the experience target")
    public ExperienceService.Target getTarget() {
        return experienceType.getTarget();
    }

    @GraphQLField
    @GraphQLDescription("Get the experience main type")
    public ExperienceService.Type getType() {
        return experienceType.getType();
    }
}
