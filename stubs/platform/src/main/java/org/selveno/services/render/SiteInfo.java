/* Stand-in of the platform: the site settings a render reads. */
package org.selveno.services.render;

import org.selveno.services.content.decorator.JCRSiteNode;

public class SiteInfo {

    private final JCRSiteNode site;

    public SiteInfo(JCRSiteNode site) {
        this.site = site;
    }

    public JCRSiteNode getSite() {
        return site;
    }
}
