/*
 * HK2 factory for RenderService. provide reads the service from the SpringBeansAccess singleton on
 * every call, and dispose does nothing.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.render.RenderService;

public class RenderServiceFactory implements Factory<RenderService> {

    @Override
    public RenderService provide() {
        return SpringBeansAccess.getInstance().getRenderService();
    }

    @Override
    public void dispose(RenderService renderService) {
        // no action
    }
}
