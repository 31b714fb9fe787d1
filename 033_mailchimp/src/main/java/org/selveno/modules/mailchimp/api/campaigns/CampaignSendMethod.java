/*
 * Request for the v2.0 campaigns/send call on campaign cid, with the reply read as a
 * TemplateDelResult.
 */
package org.selveno.modules.mailchimp.api.campaigns;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

import org.selveno.modules.mailchimp.api.templates.TemplateDelResult;

@MailChimpMethod.Method(name="campaigns/send", version= MailChimpAPIVersion.v2_0)
public class CampaignSendMethod extends MailChimpMethod<TemplateDelResult> {

    @MailChimpObject.Field
    public String cid;

    public CampaignSendMethod() {
    }

    /**
     * Sets apikey and cid so the request can be executed as built; the empty constructor leaves
     * both null.
     */
    public CampaignSendMethod(String apikey, String cid) {
        this.apikey = apikey;
        this.cid = cid;
    }
}
