/* Stand-in of the platform: class loading across the core and the modules. */
package org.selveno.utils;

public final class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    /**
     * Loads classes of the core and of every module. The stand-in runs all modules on one flat class path, so the
     * parent it is given already sees them all.
     */
    public static class CoreAndModulesClassLoader extends ClassLoader {

        public CoreAndModulesClassLoader(ClassLoader parent) {
            super(parent);
        }
    }
}
