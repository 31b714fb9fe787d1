/*
 * Open and click tracking flags, shared by campaign create options and listed campaign data.
 */
package org.selveno.modules.mailchimp.api.campaigns.list;

import com.ecwid.mailchimp.MailChimpObject;

public class Tracking extends MailChimpObject {

    @Field
    public Boolean html_clicks;
    @Field
    public Boolean text_clicks;
    @Field
    public Boolean opens;
}
