/*
 * Contract for an experience's set of variants: listing them, picking one at random, building
 * event properties for given variant ids and a control-group flag, deleting them through a
 * publication service, and checking for a missing control variant. Every method can throw
 * RepositoryException, and listing, random picking and the control check can also throw
 * JSONException.
 */
package org.selveno.modules.jexperience.api.experiences.variant;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.services.content.ComplexPublicationService;
import org.json.JSONException;

public interface Variants {
    List<Variant> get() throws JSONException, RepositoryException;
    Variant getRandom() throws JSONException, RepositoryException;
    Map<String, Object> getEventProperties(List<String> variantIds, boolean inControlGroup) throws RepositoryException;
    void delete(ExperienceType experienceType, ComplexPublicationService complexPublicationService) throws RepositoryException;
    void checkForMissingControlVariant() throws RepositoryException, JSONException;
}
