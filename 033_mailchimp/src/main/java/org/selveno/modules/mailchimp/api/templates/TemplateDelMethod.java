/*
 * Request for the templates/del call. It is sent with one template id and answered as
 * TemplateDelResult.
 */
package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

@MailChimpMethod.Method(
    name = "templates/del",
    version = MailChimpAPIVersion.v2_0
)
public class TemplateDelMethod extends MailChimpMethod<TemplateDelResult> {

    @MailChimpObject.Field
    public Integer template_id; // The ID of the template to delete.

    /**
     * Stores both values as given, with no check here for a null id. The no-argument constructor
     * leaves both fields for the caller.
     */
    public TemplateDelMethod(String apiKey, Integer template_id) {
        this.apikey = apiKey;
        this.template_id = template_id;
    }

    public TemplateDelMethod() {
    }
}
