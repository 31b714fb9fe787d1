/*
 * Enables the connection probe component at activation, but only when the
 * server-availability-manager module is deployed, because the probe implements that module's Probe
 * interface.
 */
package org.selveno.modules.jexperience.probe;

import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true)
public class JExperienceProbeInitializer {
    private SelvenoTemplateManagerService templateManagerService;

    @Reference
    public void setTemplateManagerService(SelvenoTemplateManagerService templateManagerService) {
        this.templateManagerService = templateManagerService;
    }

    @Activate
    public void activate(ComponentContext componentContext) {
        // Any deployed version counts, active or not; if none is found, the probe stays disabled.
        if (templateManagerService.getAnyDeployedTemplatePackage("server-availability-manager") != null) {
            componentContext.enableComponent(JExperienceProbe.class.getName());
        }
    }
}
