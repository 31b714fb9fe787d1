/*
 * Stand-in of the platform: the render output cache. The stand-in's renderer keeps no cached output, so there is
 * nothing to flush.
 */
package org.selveno.services.render.filter.cache;

public class ModuleCacheProvider {

    private static final ModuleCacheProvider INSTANCE = new ModuleCacheProvider();

    public static ModuleCacheProvider getInstance() {
        return INSTANCE;
    }

    public void invalidate(String nodePath, boolean propagateToOtherClusterNodes) {
    }
}
