package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

@MailChimpMethod.Method(
    name = "templates/get",
    version = MailChimpAPIVersion.v2_0
)
public class TemplateGetInfoMethod extends MailChimpMethod<TemplateGetInfoResult> {

    @MailChimpObject.Field
    public Integer template_id; // The ID of the template to get information for.

    @MailChimpObject.Field
    public String type; // The type of original to return (user,
                        // base, or gallery).

    public TemplateGetInfoMethod(String apiKey, Integer template_id) {
        this.apikey = apiKey;
        this.template_id = template_id;
        // This constructor fixes type to user; base or gallery need the no-arg form with type set
        // by hand.
        this.type = "user";
    }

    public TemplateGetInfoMethod() {
    }
}
