/*
 * Enables the ASProbe component, which is declared disabled, but only when a template package
 * named server-availability-manager is deployed. The template manager arrives through a mandatory
 * reference before activate runs, and the check happens only at activation, so a package deployed
 * afterwards is not picked up here.
 */
package org.selveno.modules.augmentedsearch.probe;

import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true)
public class ASProbeInitializer {
    private SelvenoTemplateManagerService templateManagerService;

    @Reference
    public void setTemplateManagerService(SelvenoTemplateManagerService templateManagerService) {
        this.templateManagerService = templateManagerService;
    }

    @Activate
    public void activate(ComponentContext componentContext) {
        if (templateManagerService.getAnyDeployedTemplatePackage("server-availability-manager") != null) {
            componentContext.enableComponent(ASProbe.class.getName());
        }
    }
}
