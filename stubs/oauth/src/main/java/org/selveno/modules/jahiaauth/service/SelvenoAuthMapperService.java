/*
 * Stand-in of the platform's sign-in mapping module (absent here): after a sign-in with an external provider, it
 * keeps, for the HTTP session, what each mapper made of the provider's user data, for the modules that read it.
 */
package org.selveno.modules.jahiaauth.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SelvenoAuthMapperService {

    private static final SelvenoAuthMapperService INSTANCE = new SelvenoAuthMapperService();

    private final Map<String, Map<String, MappedProperty>> cache = new ConcurrentHashMap<>();

    public static SelvenoAuthMapperService getInstance() {
        return INSTANCE;
    }

    /** What the mapper of that name made of the provider's data, for the HTTP session. */
    public void cacheMapperResults(String mapperServiceName, String sessionId, Map<String, MappedProperty> results) {
        cache.put(mapperServiceName + "_" + sessionId, results);
    }

    /** The mapper's results for the HTTP session, or null when nothing was mapped for it. */
    public Map<String, MappedProperty> getCachedMapperResults(String mapperServiceName, String sessionId) {
        return cache.get(mapperServiceName + "_" + sessionId);
    }
}
