package org.apache.unomi.api;

import java.util.List;

import org.apache.unomi.api.services.PersonalizationService;

/**
 * When personalizing lists, this is the strategy to use
 */
public interface PersonalizationStrategy {
    /**
     * Returns the list of content IDs ordered for the given profile and session
     * @param profile the profile to use when personalizing the content
     * @param session the session to use when personalizing the content
     * @param personalizationRequest the content that must be personalized
     * @return ordered list of content IDs (first to last)
     */
    List<String> personalizeList(Profile profile, Session session, PersonalizationService.PersonalizationRequest personalizationRequest);
}
