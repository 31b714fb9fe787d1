/*
 * HK2 factory that hands out the JCRPublicationService held by the SpringBeansAccess singleton,
 * fetched again on every provide call. Its dispose has no effect.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.content.JCRPublicationService;

public class PublicationServiceFactory implements Factory<JCRPublicationService> {
    @Override
    public JCRPublicationService provide() {
        return SpringBeansAccess.getInstance().getPublicationService();
    }

    @Override
    public void dispose(JCRPublicationService jcrPublicationService) {
        // no action
    }
}
