/* Stand-in of the platform: a site as the sites service answers it. */
package org.selveno.services.sites;

public class SelvenoSite {

    private final String siteKey;

    public SelvenoSite(String siteKey) {
        this.siteKey = siteKey;
    }

    public String getSiteKey() {
        return siteKey;
    }

    public String getJCRLocalPath() {
        return "/sites/" + siteKey;
    }
}
