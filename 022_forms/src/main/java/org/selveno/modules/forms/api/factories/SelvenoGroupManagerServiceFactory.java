/*
 * HK2 factory that exposes the SelvenoGroupManagerService, obtained through the
 * getGroupManagerService accessor of the SpringBeansAccess singleton on each provide call. Its
 * dispose does nothing.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.usermanager.SelvenoGroupManagerService;

public class SelvenoGroupManagerServiceFactory implements Factory<SelvenoGroupManagerService> {

    @Override
    public SelvenoGroupManagerService provide() {
        return SpringBeansAccess.getInstance().getGroupManagerService();
    }

    @Override
    public void dispose(SelvenoGroupManagerService userManagerService) {
        // no action
    }
}
