package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

@MailChimpMethod.Method(
    name = "templates/add",
    version = MailChimpAPIVersion.v2_0
)
public class TemplateAddMethod extends MailChimpMethod<TemplateAddResult> {

    @MailChimpObject.Field
    public String html; // The full HTML for your template with
                        // editable areas marked with mc:edit
                        // attributes.

    @MailChimpObject.Field
    public String name; // The name of the template. Names must be
                        // unique and a list of existing names can
                        // be fetched using templates/list.

    @MailChimpObject.Field
    public Integer folder_id; // The ID of the folder to add the template to.

    /**
     * Sets the key, name and html; folder_id stays null unless assigned afterwards. The no-arg
     * form leaves every field, apikey included, to the caller.
     */
    public TemplateAddMethod(String apiKey, String name, String html) {
        this.apikey = apiKey;
        this.name = name;
        this.html = html;
    }

    public TemplateAddMethod() {
    }
}
