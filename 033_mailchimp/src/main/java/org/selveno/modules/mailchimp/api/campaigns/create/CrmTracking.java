/*
 * CRM tracking flags that Options carries as crm_tracking when creating a campaign.
 */
package org.selveno.modules.mailchimp.api.campaigns.create;

import com.ecwid.mailchimp.MailChimpObject;

public class CrmTracking extends MailChimpObject{

    @Field
    public Salesforce salesforce;
    /**
     * Typed as Salesforce, so it takes the same campaign and notes flags.
     */
    @Field
    public Salesforce highrise;
    @Field
    public Capsule capsule;
}
