/*
 * HK2 factory for SelvenoUserManagerService. provide fetches it from the SpringBeansAccess
 * singleton on every call, and dispose leaves the instance as it is.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.usermanager.SelvenoUserManagerService;

public class SelvenoUserManagerServiceFactory implements Factory<SelvenoUserManagerService> {
    @Override
    public SelvenoUserManagerService provide() {
        return SpringBeansAccess.getInstance().getUserManagerService();
    }

    @Override
    public void dispose(SelvenoUserManagerService userManagerService) {
        // no action
    }
}
