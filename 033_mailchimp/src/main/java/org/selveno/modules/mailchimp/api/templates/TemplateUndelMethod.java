/*
 * Request for templates/undel, which restores a template by id. It reuses TemplateDelResult as its
 * reply type.
 */
package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

@MailChimpMethod.Method(
    name = "templates/undel",
    version = MailChimpAPIVersion.v2_0
)
public class TemplateUndelMethod extends MailChimpMethod<TemplateDelResult> {

    @MailChimpObject.Field
    public Integer template_id; // The ID of the template to restore.

    /**
     * Stores the API key and template id as given. The empty constructor leaves both to be set
     * later.
     */
    public TemplateUndelMethod(String apiKey, Integer template_id) {
        this.apikey = apiKey;
        this.template_id = template_id;
    }

    public TemplateUndelMethod() {
    }
}
