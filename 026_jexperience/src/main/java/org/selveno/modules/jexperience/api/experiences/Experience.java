/*
 * Declares an experience bound to a JCR content node, carrying its type, its variants and whether
 * several variants may be shown at once. Activity, JavaScript rendering and ordering of results
 * are read from the repository, so those calls may throw RepositoryException. Resolution is split
 * into prepareResolution, which receives lists of personalization requests and events, and
 * finalizeResolution, which receives the context response. Resolved variant identifiers are then
 * read back, singly, in full or capped by a limit.
 */
package org.selveno.modules.jexperience.api.experiences;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.services.PersonalizationService;
import org.selveno.modules.jexperience.api.experiences.variant.Variants;
import org.selveno.services.content.ComplexPublicationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONException;

public interface Experience {

    ExperienceType getExperienceType();

    JCRNodeWrapper getContentNode();

    boolean isActive() throws RepositoryException;

    boolean isMultiple();

    void setMultiple(boolean multiple);

    void prepareResolution(HttpServletRequest request, List<PersonalizationService.PersonalizationRequest> requests, List<Event> events) throws RepositoryException, JSONException;
    void finalizeResolution(HttpServletRequest request, ContextResponse response) throws RepositoryException, JSONException;

    Variants getVariants();

    List<String> getResolvedVariants();

    List<String> getResolvedVariants(Integer limit);

    String getResolvedVariant();

    Event getEvent(List<String> resolvedVariants) throws RepositoryException;

    void delete(ComplexPublicationService publicationService, HttpServletRequest request) throws RepositoryException;

    boolean isJavaScriptRendering() throws RepositoryException;

    boolean isResolvedVariantsOrdered() throws RepositoryException;
}
