/*
 * Request for the v2.0 campaigns/replicate call on campaign cid, with the reply read as a
 * CampaignListResult rather than a TemplateDelResult.
 */
package org.selveno.modules.mailchimp.api.campaigns;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

import org.selveno.modules.mailchimp.api.campaigns.list.CampaignListResult;

@MailChimpMethod.Method(name="campaigns/replicate", version= MailChimpAPIVersion.v2_0)
public class CampaignReplicateMethod extends MailChimpMethod<CampaignListResult> {

    @MailChimpObject.Field
    public String cid;

    public CampaignReplicateMethod() {
    }

    /**
     * Sets apikey and cid together so the request is complete; the empty constructor leaves both
     * null.
     */
    public CampaignReplicateMethod(String apikey, String cid) {
        this.apikey = apikey;
        this.cid = cid;
    }
}
