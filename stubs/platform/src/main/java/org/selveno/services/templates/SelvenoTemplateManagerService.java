/* Stand-in of the platform: the modules and what they register (bean selvenoTemplateManagerService). */
package org.selveno.services.templates;

import javax.jcr.RepositoryException;

import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRObservationManager;

public class SelvenoTemplateManagerService {

    private final TemplatePackageRegistry registry = new TemplatePackageRegistry();

    public TemplatePackageRegistry getTemplatePackageRegistry() {
        return registry;
    }

    /** The started modules, and the content listeners they register. */
    public static class TemplatePackageRegistry {

        /** Adds the listener to the repository's observation, or removes it. */
        public void handleJCREventListener(DefaultEventListener listener, boolean register) {
            try {
                if (register) {
                    JCRObservationManager.addEventListener(listener);
                } else {
                    JCRObservationManager.removeEventListener(listener);
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
