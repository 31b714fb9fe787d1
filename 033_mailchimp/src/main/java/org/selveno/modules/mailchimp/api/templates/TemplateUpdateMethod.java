package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

@MailChimpMethod.Method(
    name = "templates/update",
    version = MailChimpAPIVersion.v2_0
)
public class TemplateUpdateMethod extends MailChimpMethod<TemplateDelResult> {

    /**
     * Nested struct sent as values; fields left null here are not set by this class.
     */
    public static class Values extends MailChimpObject {

        @MailChimpObject.Field
        public String name; // Name of the template

        @MailChimpObject.Field
        public String html; // The full HTML for your template with
                            // editable areas marked with mc:edit
                            // attributes.

        @MailChimpObject.Field
        public Integer folder_id; // The ID of the folder to add the template to.
    }

    @MailChimpObject.Field
    public Integer template_id; // The ID of the template to update

    @MailChimpObject.Field
    public Values values; // A struct of values to update.

    /**
     * template_id picks the template; the new data goes inside values, not top-level fields.
     */
    public TemplateUpdateMethod(String apiKey, Integer template_id, String name, String html) {
        this.apikey = apiKey;
        this.template_id = template_id;
        // Only name and html are filled; folder_id in values stays null.
        values = new Values();
        values.name = name;
        values.html = html;
    }

    public TemplateUpdateMethod() {
    }
}
