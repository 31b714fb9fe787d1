/*
 * Resolves the JCRPublicationService for HK2 injection by asking SpringBeansAccess.getInstance()
 * on each provide call; dispose does nothing, so the service is never shut down from here.
 */
package org.selveno.modules.formfactory.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.formfactory.api.SpringBeansAccess;
import org.selveno.services.content.JCRPublicationService;

public class PublicationServiceFactory implements Factory<JCRPublicationService> {

    @Override
    public JCRPublicationService provide() {
        return SpringBeansAccess.getInstance().getPublicationService();
    }

    @Override
    public void dispose(JCRPublicationService jcrPublicationService) {

    }
}
