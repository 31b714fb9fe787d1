package org.selveno.modules.formfactory.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.formfactory.api.SpringBeansAccess;
import org.selveno.services.templates.SelvenoTemplateManagerService;

/**
 * HK2 factory handing out the SelvenoTemplateManagerService kept by SpringBeansAccess; dispose is
 * empty, so nothing is released.
 */
public class SelvenoTemplateManagerServiceFactory implements Factory<SelvenoTemplateManagerService> {
    @Override
    public SelvenoTemplateManagerService provide() {
        return SpringBeansAccess.getInstance().getTemplateManagerService();
    }

    @Override
    public void dispose(SelvenoTemplateManagerService templateManagerService) {

    }
}
