/*
 * Declares the service that builds experiences from content nodes, resolves or deletes several at
 * once, and lists the known experience types, each classed by a Type and a Target.
 */
package org.selveno.modules.jexperience.api.experiences;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONException;

public interface ExperienceService {

    enum Type {
        OPTIMIZATION,
        PERSONALIZATION
    }

    enum Target {
        PAGE,
        CONTENT,
        CUSTOM
    }

    /**
     * Looks the implementation up in the OSGi service registry on every call instead of caching
     * it.
     */
    static ExperienceService getInstance() {
        return BundleUtils.getOsgiService(ExperienceService.class, null);
    }

    Experience getExperience(JCRNodeWrapper node);

    void resolveExperiences(HttpServletRequest request, String siteKey, Experience... experiences) throws RepositoryException, JSONException;

    List<ExperienceType> getExperienceTypes();

    void deleteExperiences(HttpServletRequest request, Experience... experiences) throws RepositoryException;
}
