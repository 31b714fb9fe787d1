/*
 * Exposes read-only jExperience fields for GraphQL: the experience types known to the experience
 * service, each wrapped for output, and a per-site configuration query object built from a site
 * key.
 */
package org.selveno.modules.jexperience.graphql.api;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.modules.jexperience.graphql.api.config.GqljExperienceConfigQuery;
import org.selveno.modules.jexperience.graphql.api.experiences.GqlExperienceType;
import org.selveno.osgi.BundleUtils;

public class GqljExperience {

    /**
     * Resolved from OSGi once, when this object is constructed, rather than on each call.
     */
    private final ExperienceService experienceService = BundleUtils.getOsgiService(ExperienceService.class,null);

    @GraphQLField
    @GraphQLDescription("Get the list of all the jExperience experience types that exist in the current environment")
    public List<GqlExperienceType> getExperienceTypes() {
        // Builds a fresh list on each call, wrapping each service type in a GqlExperienceType in
        // the order the service returns them.
        final List<GqlExperienceType> experienceTypes = new ArrayList<>();
        for (ExperienceType expType : experienceService.getExperienceTypes()) {
            experienceTypes.add(new GqlExperienceType(expType));
        }
        return experienceTypes;
    }

    @GraphQLField
    @GraphQLDescription("Get jExperience configurations")
    public GqljExperienceConfigQuery getConfig(@GraphQLName("siteKey") String siteKey) {
        return new GqljExperienceConfigQuery(siteKey);
    }
}
