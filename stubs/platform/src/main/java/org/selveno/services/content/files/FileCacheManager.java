/* Stand-in of the platform: the cache of served files; the stand-in serves files straight from the repository. */
package org.selveno.services.content.files;

public class FileCacheManager {

    private static final FileCacheManager INSTANCE = new FileCacheManager();

    public static FileCacheManager getInstance() {
        return INSTANCE;
    }

    /** Nothing is cached, so there is nothing to drop. */
    public void invalidate(String workspace, String path) {
    }
}
