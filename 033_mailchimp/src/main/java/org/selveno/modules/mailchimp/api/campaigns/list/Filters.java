package org.selveno.modules.mailchimp.api.campaigns.list;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * Filters of campaigns/list (see CampaignListMethod.filters): campaign_id narrows it to one campaign.
 */
public class Filters extends MailChimpObject {

    @Field
    public String campaign_id;
}
