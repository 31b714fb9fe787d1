/* Stand-in of the platform: a loaded module (its id, its bundle, the URL root of its static files). */
package org.selveno.data.templates;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;
import org.selveno.services.templates.ModuleVersion;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class SelvenoTemplatesPackage {

    private final String id;
    private final Bundle bundle;
    private ApplicationContext context;

    public SelvenoTemplatesPackage(String id, Bundle bundle) {
        this.id = id;
        this.bundle = bundle;
    }

    public SelvenoTemplatesPackage(String id, Bundle bundle, ApplicationContext context) {
        this(id, bundle);
        this.context = context;
    }

    public String getId() {
        return id;
    }

    /** The module's version, its bundle's. */
    public ModuleVersion getVersion() {
        return new ModuleVersion(bundle == null ? "1.0.0" : bundle.getVersion().toString());
    }

    /** The modules this one depends on; the stand-in's modules depend on none. */
    public List<SelvenoTemplatesPackage> getDependencies() {
        return new ArrayList<>();
    }

    /** The module's Spring context. */
    public ApplicationContext getContext() {
        return context;
    }

    /** A file of the module, by its path in the module. */
    public Resource getResource(String path) {
        URL entry = bundle == null ? null : bundle.getEntry(path);
        return entry == null ? null : new UrlResource(entry);
    }

    /** The module's name; the stand-in names modules by their id. */
    public String getName() {
        return id;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /** The module's files in the folder (e.g. "javascript/i18n"); none when it has no such folder. */
    public Resource[] getResources(String path) {
        List<Resource> resources = new ArrayList<>();
        Enumeration<URL> entries = bundle.findEntries(path, "*", false);
        while (entries != null && entries.hasMoreElements()) {
            resources.add(new UrlResource(entries.nextElement()));
        }
        return resources.toArray(new Resource[0]);
    }

    public String getRootFolderPath() {
        return "/modules/" + id;
    }

    public boolean isActiveVersion() {
        return bundle != null && bundle.getState() == Bundle.ACTIVE;
    }
}
