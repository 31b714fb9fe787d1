/* Stand-in of the platform: the modules' registry, through which a module registers its content listeners. */
package org.selveno.services.templates;

import javax.jcr.RepositoryException;

import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRObservationManager;

public class SelvenoTemplateManagerService {

    private final TemplatePackageRegistry registry = new TemplatePackageRegistry();

    public TemplatePackageRegistry getTemplatePackageRegistry() {
        return registry;
    }

    public static class TemplatePackageRegistry {

        /** Registers the listener on the repository's observation, or removes it. */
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
