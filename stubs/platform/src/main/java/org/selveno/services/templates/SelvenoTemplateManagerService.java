/* Stand-in of the platform: the modules' registry, through which a module registers its content listeners. */
package org.selveno.services.templates;

import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.JCRTemplate;
import org.selveno.exceptions.SelvenoException;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.selveno.bin.Action;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import javax.jcr.RepositoryException;

import org.osgi.framework.Bundle;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.osgi.FrameworkService;

import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRObservationManager;

public class SelvenoTemplateManagerService implements org.selveno.api.templates.SelvenoTemplateManagerService {

    private final TemplatePackageRegistry registry = new TemplatePackageRegistry();
    private final Map<String, SelvenoTemplatesPackage> packages = new ConcurrentHashMap<>();
    private Map<String, Action> actions = new ConcurrentHashMap<>();

    /** The started modules. */
    public java.util.Collection<SelvenoTemplatesPackage> getAvailableTemplatePackages() {
        return packages.values();
    }

    public void addTemplatePackage(SelvenoTemplatesPackage templatePackage) {
        packages.put(templatePackage.getId(), templatePackage);
    }

    /** The Actions of the started modules, by name. */
    public Map<String, Action> getActions() {
        return actions;
    }

    public void setActions(Map<String, Action> actions) {
        this.actions = actions;
    }

    @Override
    public TemplatePackageRegistry getTemplatePackageRegistry() {
        return registry;
    }

    /**
     * A module is a bundle of the framework; its id is its Selveno-Module-Id header, else its symbolic name.
     * Null when no started bundle has that id.
     */
    @Override
    public SelvenoTemplatesPackage getTemplatePackage(String name) {
        return getTemplatePackageById(name);
    }

    /** The started module of that id (a module loaded by the host, else a started bundle), or null. */
    public SelvenoTemplatesPackage getTemplatePackageById(String id) {
        if (id != null && packages.containsKey(id)) {
            return packages.get(id);
        }
        SelvenoTemplatesPackage module = getAnyDeployedTemplatePackage(id);
        return module != null && module.getBundle().getState() == Bundle.ACTIVE ? module : null;
    }

    /** The installed module of that id, started or not, or null. */
    public SelvenoTemplatesPackage getAnyDeployedTemplatePackage(String id) {
        for (Bundle bundle : FrameworkService.getBundleContext().getBundles()) {
            String moduleId = bundle.getHeaders().get("Selveno-Module-Id");
            if (id.equals(moduleId != null ? moduleId : bundle.getSymbolicName())) {
                return new SelvenoTemplatesPackage(id, bundle);
            }
        }
        return null;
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
