package org.selveno.modules.session.hazelcast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classes of session attributes, resolved once by name. Modules come and go, so the cache is flushed on every bundle
 * event and when the Hazelcast instance starts or stops.
 */
public final class ClassLoaderUtil {

    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();

    private ClassLoaderUtil() {
    }

    /**
     * The class of that name from the given class loader, as cached.
     */
    static Class<?> loadClass(String name, ClassLoader classLoader) throws ClassNotFoundException {
        Class<?> type = CLASSES.get(name);
        if (type == null) {
            type = Class.forName(name, false, classLoader);
            CLASSES.put(name, type);
        }
        return type;
    }

    public static void flushCache() {
        CLASSES.clear();
    }
}
