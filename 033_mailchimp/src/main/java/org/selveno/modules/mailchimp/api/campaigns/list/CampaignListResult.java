/*
 * Reply of campaigns/list and the result type of CampaignCreateMethod: a total, campaign records
 * and errors.
 */
package org.selveno.modules.mailchimp.api.campaigns.list;

import com.ecwid.mailchimp.MailChimpObject;

import java.util.List;

public class CampaignListResult extends MailChimpObject {

    @Field
    public Integer total;

    @Field
    public List<Data> data;

    @Field
    public List<Errors> errors;
}
