/*
 * HK2 factory for SchedulerService. provide fetches the scheduler from the SpringBeansAccess
 * singleton on every call, and dispose leaves the instance untouched.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.scheduler.SchedulerService;

public class SchedulerServiceFactory implements Factory<SchedulerService> {

    @Override
    public SchedulerService provide() {
        return SpringBeansAccess.getInstance().getSchedulerService();
    }

    @Override
    public void dispose(SchedulerService instance) {
        // no action
    }
}
