/*
 * Provides the mutation entry point for jExperience configuration, returning a per-site config
 * mutation object bound to the given site key.
 */
package org.selveno.modules.jexperience.graphql.api;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import org.selveno.modules.jexperience.graphql.api.config.GqljExperienceConfigMutation;

public class GqljExperienceMutation {

    @GraphQLField
    public GqljExperienceConfigMutation getConfig(@GraphQLName("siteKey") String siteKey) {
        return new GqljExperienceConfigMutation(siteKey);
    }
}
