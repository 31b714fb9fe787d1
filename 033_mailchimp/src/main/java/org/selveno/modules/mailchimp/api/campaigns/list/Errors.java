/*
 * Error entry in CampaignListResult, naming the filter and value it concerns plus a code and
 * message.
 */
package org.selveno.modules.mailchimp.api.campaigns.list;

import com.ecwid.mailchimp.MailChimpObject;

public class Errors  extends MailChimpObject {
    @Field
    public String  filter;
    @Field
    public String value;
    @Field
    public Integer code;
    @Field
    public String error;
}
