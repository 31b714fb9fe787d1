/* Stand-in of the platform: one part of a rendered fragment's cache key. The stand-in caches no fragments. */
package org.selveno.services.render.filter.cache;

import java.util.Properties;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;

public interface CacheKeyPartGenerator {

    String getKey();

    String getValue(Resource resource, RenderContext renderContext, Properties properties);

    String replacePlaceholders(RenderContext renderContext, String keyPart);
}
