/*
 * Stand-in of the platform: a cache value put by a module. The platform reads it back with the module's class
 * loader; the stand-in has one class loader, so only the value is kept.
 */
package org.selveno.services.cache;

import java.io.Serializable;

public class ModuleClassLoaderAwareCacheEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    public ModuleClassLoaderAwareCacheEntry(Object value, String moduleName) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
