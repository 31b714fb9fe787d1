/*
 * HK2 factory for SelvenoTemplateManagerService. provide asks the SpringBeansAccess singleton for
 * the template manager on every call, and dispose performs no cleanup on the returned instance.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.templates.SelvenoTemplateManagerService;

public class SelvenoTemplateManagerServiceFactory implements Factory<SelvenoTemplateManagerService> {
    @Override
    public SelvenoTemplateManagerService provide() {
        return SpringBeansAccess.getInstance().getTemplateManagerService();
    }

    @Override
    public void dispose(SelvenoTemplateManagerService templateManagerService) {
        // no action
    }
}
