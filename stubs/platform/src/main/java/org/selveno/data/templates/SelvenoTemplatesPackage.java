/* Stand-in of the platform: a loaded module (its id, its bundle, the URL root of its static files). */
package org.selveno.data.templates;

import org.osgi.framework.Bundle;

public class SelvenoTemplatesPackage {

    private final String id;
    private final Bundle bundle;

    public SelvenoTemplatesPackage(String id, Bundle bundle) {
        this.id = id;
        this.bundle = bundle;
    }

    /** The module's name; the stand-in names modules by their id. */
    public String getName() {
        return id;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public String getRootFolderPath() {
        return "/modules/" + id;
    }
}
