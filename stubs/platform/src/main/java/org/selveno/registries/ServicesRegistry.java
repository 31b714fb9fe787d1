/* Stand-in of the platform: the registry of the platform's services, filled by the host. */
package org.selveno.registries;

import org.selveno.osgi.BundleUtils;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUserManagerService;

public class ServicesRegistry {

    private static final ServicesRegistry INSTANCE = new ServicesRegistry();

    private SchedulerService schedulerService;

    public static ServicesRegistry getInstance() {
        return INSTANCE;
    }

    public SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    public SelvenoTemplateManagerService getSelvenoTemplateManagerService() {
        return BundleUtils.getOsgiService(SelvenoTemplateManagerService.class, null);
    }

    public SelvenoUserManagerService getSelvenoUserManagerService() {
        return SelvenoUserManagerService.getInstance();
    }

    public SelvenoGroupManagerService getSelvenoGroupManagerService() {
        return SelvenoGroupManagerService.getInstance();
    }
}
