package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * This Integer template_id is what the get, update, del and undel methods take.
 */
public class TemplateAddResult extends MailChimpObject {

    @MailChimpObject.Field
    public Integer template_id; // The ID of the newly created template.
}
