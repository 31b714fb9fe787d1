/*
 * Gives HK2 the RenderService returned by SpringBeansAccess.getInstance(), fetched anew on each
 * provide call; dispose is empty and releases nothing.
 */
package org.selveno.modules.formfactory.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.formfactory.api.SpringBeansAccess;
import org.selveno.services.render.RenderService;

public class RenderServiceFactory implements Factory<RenderService> {
    @Override
    public RenderService provide() {
        return SpringBeansAccess.getInstance().getRenderService();
    }

    @Override
    public void dispose(RenderService renderService) {

    }
}
