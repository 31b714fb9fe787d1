/* Stand-in of the platform: the modules' registry, through which a module registers its content listeners. */
package org.selveno.services.templates;

import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.JCRTemplate;
import org.selveno.osgi.FrameworkService;
import org.selveno.osgi.BundleUtils;
import org.selveno.exceptions.SelvenoException;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.osgi.framework.Bundle;
import java.util.List;
import java.util.ArrayList;
import javax.jcr.RepositoryException;

import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRObservationManager;

public class SelvenoTemplateManagerService {

    private final TemplatePackageRegistry registry = new TemplatePackageRegistry();

    public TemplatePackageRegistry getTemplatePackageRegistry() {
        return registry;
    }

    public static class TemplatePackageRegistry {

        /** Registers the listener on the repository's observation, or removes it. */
        public void handleJCREventListener(DefaultEventListener listener, boolean register) {
            try {
                if (register) {
                    JCRObservationManager.addEventListener(listener);
                } else {
                    JCRObservationManager.removeEventListener(listener);
                }
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The loaded module of that id, or null. */
    public SelvenoTemplatesPackage getAnyDeployedTemplatePackage(String moduleId) {
        for (Bundle bundle : FrameworkService.getBundleContext().getBundles()) {
            if (BundleUtils.isSelvenoModuleBundle(bundle) && moduleId.equals(BundleUtils.getModuleId(bundle))) {
                return new SelvenoTemplatesPackage(moduleId, bundle);
            }
        }
        return null;
    }

    /** The loaded modules that the site installs (j:installedModules). */
    public List<SelvenoTemplatesPackage> getInstalledModulesForSite(String siteKey, boolean includeTemplateSet,
            boolean includeDirectDependencies, boolean includeTransitiveDependencies) throws SelvenoException {
        try {
            List<String> ids = JCRTemplate.getInstance().doExecuteWithSystemSession(
                    session -> ((JCRSiteNode) session.getNode("/sites/" + siteKey)).getInstalledModules());
            List<SelvenoTemplatesPackage> modules = new ArrayList<>();
            for (String id : ids) {
                SelvenoTemplatesPackage module = getAnyDeployedTemplatePackage(id);
                if (module != null) {
                    modules.add(module);
                }
            }
            return modules;
        } catch (RepositoryException e) {
            throw new SelvenoException("Cannot read the modules of site " + siteKey, e);
        }
    }
}
