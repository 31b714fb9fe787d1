/* Stand-in of the platform: a module's version. */
package org.selveno.data.templates;

public class ModuleVersion {

    private final String version;

    public ModuleVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
