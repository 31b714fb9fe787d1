/* Stand-in of the platform: reads cache values, unwrapping the entries that modules put. */
package org.selveno.services.cache;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public final class CacheHelper {

    private CacheHelper() {
    }

    /** The value cached under key, or null when there is none or it has expired. */
    public static Object getObjectValue(Ehcache cache, String key) {
        Element element = cache.get(key);
        if (element == null) {
            return null;
        }
        Object value = element.getObjectValue();
        return value instanceof ModuleClassLoaderAwareCacheEntry ? ((ModuleClassLoaderAwareCacheEntry) value).getValue()
                : value;
    }
}
