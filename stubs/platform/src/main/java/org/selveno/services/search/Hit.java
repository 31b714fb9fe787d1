/* Stand-in of the platform: one search result, as a search provider hands it over. */
package org.selveno.services.search;

public interface Hit<T> {

    /** The URL of the result; results with the same link are one result. */
    String getLink();

    /** The provider's own result object behind this hit. */
    T getRawHit();
}
