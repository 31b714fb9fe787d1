package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * Shared result type of templates/del, templates/undel and templates/update.
 */
public class TemplateDelResult extends MailChimpObject {

    @MailChimpObject.Field
    public Boolean complete; // true if successful, false if otherwise
}
