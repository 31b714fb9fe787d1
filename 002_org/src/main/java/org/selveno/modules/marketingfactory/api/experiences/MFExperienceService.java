package org.selveno.modules.marketingfactory.api.experiences;

import java.util.List;

import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * This class defines the contract of the {@link MFExperienceService}. It gives definition of main Marketing Factory API to
 * manage Marketing Factory experiences.
 */
public interface MFExperienceService {

    /**
     * CUSTOM marks container types not in the built-in list.
     */
    static enum Target {
        PAGE,
        CONTENT,
        PAGE_TEMPLATE,
        CONTENT_TEMPLATE,
        CUSTOM
    }
    static enum Type {
        OPTIMIZATION,
        PERSONALIZATION
    }

    /**
     * Looked up from the OSGi registry on each call rather than cached.
     */
    static MFExperienceService getInstance(){
        return BundleUtils.getOsgiService(MFExperienceService.class, null);
    }

    MFExperience getExperience(JCRNodeWrapper contentNode);

    List<MFExperienceType> getExperienceTypes();
}
