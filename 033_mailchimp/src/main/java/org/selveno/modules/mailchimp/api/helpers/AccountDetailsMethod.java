/*
 * Describes the helper/account-details call for API v2.0. The annotated exclude list goes out as a
 * request field, and the reply is read into AccountDetailsResult.
 */
package org.selveno.modules.mailchimp.api.helpers;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

import java.util.List;

@MailChimpMethod.Method(name = "helper/account-details", version = MailChimpAPIVersion.v2_0)
public class AccountDetailsMethod extends MailChimpMethod<AccountDetailsResult> {

    @MailChimpObject.Field
    public List<String> exclude;

    /**
     * Fills the inherited apikey field. The no-argument constructor leaves it for the caller to
     * set.
     */
    public AccountDetailsMethod(String apiKey) {
        this.apikey = apiKey;
    }

    public AccountDetailsMethod() {
    }
}
