/*
 * Supplies HK2 with the SchedulerService returned by SpringBeansAccess.getInstance() on every
 * provide call; dispose is empty, so nothing is stopped or released.
 */
package org.selveno.modules.formfactory.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.formfactory.api.SpringBeansAccess;
import org.selveno.services.scheduler.SchedulerService;

public class SchedulerServiceFactory implements Factory<SchedulerService> {
    @Override
    public SchedulerService provide() {
        return SpringBeansAccess.getInstance().getSchedulerService();
    }

    @Override
    public void dispose(SchedulerService instance) {

    }
}
