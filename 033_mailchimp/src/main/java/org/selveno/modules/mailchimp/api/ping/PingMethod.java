/*
 * Request for the helper/ping call. The reply is read into PingResult.
 */
package org.selveno.modules.mailchimp.api.ping;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;

@MailChimpMethod.Method(
    name = "/helper/ping",
    version = MailChimpAPIVersion.v2_0
)
public class PingMethod extends com.ecwid.mailchimp.MailChimpMethod<PingResult> {

    /**
     * Fills the inherited apikey. The empty constructor leaves it unset.
     */
    public PingMethod(String apiKey) {
        this.apikey = apiKey;
    }

    public PingMethod() {
    }
}
