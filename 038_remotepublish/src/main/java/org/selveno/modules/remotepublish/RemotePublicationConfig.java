package org.selveno.modules.remotepublish;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings of remote publication on this server: the addresses that may publish to it (none set: any), and the
 * modules whose presence on the target is not verified.
 */
public class RemotePublicationConfig {

    private Set<String> allowedIncomingRemotePublicationIPs;
    private Set<String> skipVerificationForModules = new HashSet<>();

    /** The allowed addresses of sources, or null when any may publish. */
    public Set<String> getAllowedIncomingRemotePublicationIPs() {
        return allowedIncomingRemotePublicationIPs;
    }

    public void setAllowedIncomingRemotePublicationIPs(Set<String> allowedIncomingRemotePublicationIPs) {
        this.allowedIncomingRemotePublicationIPs = allowedIncomingRemotePublicationIPs;
    }

    public Set<String> getSkipVerificationForModules() {
        return skipVerificationForModules;
    }

    public void setSkipVerificationForModules(Set<String> skipVerificationForModules) {
        this.skipVerificationForModules = skipVerificationForModules;
    }
}
