/* Stand-in of the platform: the provider of the platform's "big" Ehcache cache manager, in memory, its caches sharing one heap budget. */
package org.selveno.services.cache.ehcache;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.MemoryUnit;

public class EhCacheProvider {

    private final CacheManager cacheManager = CacheManager.newInstance(new Configuration().name("big")
            .updateCheck(false).maxBytesLocalHeap(64, MemoryUnit.MEGABYTES));

    public CacheManager getCacheManager() {
        return cacheManager;
    }
}
