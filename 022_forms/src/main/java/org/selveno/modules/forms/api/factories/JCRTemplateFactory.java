package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.content.JCRTemplate;

/**
 * HK2 factory handing out the JCR template from SpringBeansAccess; dispose does nothing.
 */
public class JCRTemplateFactory implements Factory<JCRTemplate> {
    @Override
    public JCRTemplate provide() {
        return SpringBeansAccess.getInstance().getJcrTemplate();
    }

    @Override
    public void dispose(JCRTemplate jcrTemplate) {
        // no action
    }
}
