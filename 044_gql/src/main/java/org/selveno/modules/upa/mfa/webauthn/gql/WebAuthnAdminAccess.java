package org.selveno.modules.upa.mfa.webauthn.gql;

import org.selveno.modules.upa.mfa.extensions.MfaAdminAccess;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * Thin binding to {@link MfaAdminAccess} supplying the
 * {@code factor.webauthn.*} error-key namespace.
 */
final class WebAuthnAdminAccess {

    /**
     * Prefix passed to MfaAdminAccess so its error keys fall under the factor.webauthn namespace.
     */
    static final String ERROR_PREFIX = "factor.webauthn.";

    private WebAuthnAdminAccess() {
    }

    static JCRSessionWrapper requireSiteAdmin(String siteKey) {
        return MfaAdminAccess.requireSiteAdmin(siteKey, ERROR_PREFIX);
    }
}
