/*
 * Reply to campaigns/update: data holds the campaign as a Data object, and errors lists each
 * failure reported for the update.
 */
package org.selveno.modules.mailchimp.api.campaigns;

import com.ecwid.mailchimp.MailChimpObject;

import java.util.List;

import org.selveno.modules.mailchimp.api.campaigns.list.Data;

public class CampaignUpdateResult extends MailChimpObject {
    @Field
    public Data data;

    @Field
    public List<CampaignUpdateResult.Errors> errors;


    /**
     * One reported failure, with a numeric code, a message and a name.
     */
    public static class Errors extends MailChimpObject {
        @Field
        public Integer code;

        @Field
        public String message;

        @Field
        public String name;
    }
}
