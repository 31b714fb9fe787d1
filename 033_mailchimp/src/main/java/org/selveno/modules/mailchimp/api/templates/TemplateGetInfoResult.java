package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * Both fields come back as plain strings, preview holding HTML.
 */
public class TemplateGetInfoResult extends MailChimpObject {

    @MailChimpObject.Field
    public String source; // The source of the template

    @MailChimpObject.Field
    public String preview; // The HTML preview for the specified template
}
