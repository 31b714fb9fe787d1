/*
 * Holds the analytics strings that Options sends with a campaign create call.
 */
package org.selveno.modules.mailchimp.api.campaigns.create;

import com.ecwid.mailchimp.MailChimpObject;

public class Analytics extends MailChimpObject {

    @Field
    public String google;

    @Field
    public String clicktale;

    @Field
    public String gooal;
}
