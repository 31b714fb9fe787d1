/* Stand-in of the platform: the modules' registry, through which a module registers its content listeners. */
package org.selveno.services.templates;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.selveno.bin.Action;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import javax.jcr.RepositoryException;

import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRObservationManager;

public class SelvenoTemplateManagerService {

    private final TemplatePackageRegistry registry = new TemplatePackageRegistry();
    private final Map<String, SelvenoTemplatesPackage> packages = new ConcurrentHashMap<>();
    private Map<String, Action> actions = new ConcurrentHashMap<>();

    /** The started module of that id, or null. */
    public SelvenoTemplatesPackage getTemplatePackageById(String id) {
        return id == null ? null : packages.get(id);
    }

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
}
