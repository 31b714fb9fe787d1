/* Stand-in of the platform: the output cache filter's helper that strips cache (ESI) markup from a fragment. */
package org.selveno.services.render.filter.cache;

public final class AggregateCacheFilter {

    private AggregateCacheFilter() {
    }

    public static String removeEsiTags(String content) {
        return content == null ? null : content.replaceAll("</?esi:[^>]*>", "");
    }

    /** The fragment without the cache's markup (its ESI tags). */
    public static String removeCacheTags(String content) {
        return removeEsiTags(content);
    }
}
