package org.selveno.modules.forge.security;

/** The {@code security-advisories} folder of a site. */
final class AdvisoriesFolder {

    static final String NAME = "security-advisories";

    static final String CONTENTS = "contents";

    private AdvisoriesFolder() {
    }

    static String path(String siteKey) {
        // For site key mysite this gives /sites/mysite/contents/security-advisories. The key is
        // not checked.
        return sitePath(siteKey) + "/" + CONTENTS + "/" + NAME;
    }

    /** The root of a site. */
    static String sitePath(String siteKey) {
        return "/sites/" + siteKey;
    }
}
