/* Stand-in of the platform: the modules' registry as an OSGi service. */
package org.selveno.api.templates;

import org.selveno.data.templates.SelvenoTemplatesPackage;

public interface SelvenoTemplateManagerService {

    /** The started module of that name, or null. */
    SelvenoTemplatesPackage getTemplatePackage(String name);

    org.selveno.services.templates.SelvenoTemplateManagerService.TemplatePackageRegistry getTemplatePackageRegistry();

    /** The started modules that the site has installed. */
    java.util.List<SelvenoTemplatesPackage> getInstalledModulesForSite(String siteKey, boolean includeTemplateSet,
            boolean includeDirectDependencies, boolean includeTransitiveDependencies) throws org.selveno.exceptions.SelvenoException;
}
