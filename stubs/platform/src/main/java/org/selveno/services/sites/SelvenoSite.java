/* Stand-in of the platform: a site. */
package org.selveno.services.sites;

import java.util.List;

public interface SelvenoSite {

    List<String> getInstalledModules();

    String getSiteKey();

    /** The path of the site's node, as in /sites/acme. */
    String getJCRLocalPath();
}
