/* Stand-in of the platform: a site as the sites service answers it (the stand-in's sites are their site nodes). */
package org.selveno.services.sites;

public interface SelvenoSite {

    String getSiteKey();

    /** The path of the site's node, as in /sites/acme. */
    String getJCRLocalPath();
}
