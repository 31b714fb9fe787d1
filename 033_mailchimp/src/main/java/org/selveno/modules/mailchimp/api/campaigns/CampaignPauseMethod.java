/*
 * Request for the v2.0 campaigns/pause call on campaign cid, with the reply read as a
 * TemplateDelResult.
 */
package org.selveno.modules.mailchimp.api.campaigns;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

import org.selveno.modules.mailchimp.api.templates.TemplateDelResult;

@MailChimpMethod.Method(name="campaigns/pause", version= MailChimpAPIVersion.v2_0)
public class CampaignPauseMethod extends MailChimpMethod<TemplateDelResult> {

    @MailChimpObject.Field
    public String cid;

    public CampaignPauseMethod() {
    }

    /**
     * Sets both fields the call needs; the empty constructor leaves apikey and cid null for later
     * assignment.
     */
    public CampaignPauseMethod(String apikey, String cid) {
        this.apikey = apikey;
        this.cid = cid;
    }
}
