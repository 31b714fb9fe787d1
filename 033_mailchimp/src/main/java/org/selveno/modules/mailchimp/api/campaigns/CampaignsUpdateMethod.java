/*
 * Request for the v2.0 campaigns/update call, which sets the part of campaign cid given by name to
 * value. The reply is read as a CampaignUpdateResult.
 */
package org.selveno.modules.mailchimp.api.campaigns;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

@MailChimpMethod.Method(name="campaigns/update", version= MailChimpAPIVersion.v2_0)
public class CampaignsUpdateMethod extends MailChimpMethod<CampaignUpdateResult> {
    @MailChimpObject.Field
    public String cid;

    @MailChimpObject.Field
    public String name;

    /**
     * Typed as MailChimpObject so that any set of fields can be sent as the new content.
     */
    @MailChimpObject.Field
    public MailChimpObject value;

    public CampaignsUpdateMethod() { }

    /**
     * Fills every field the call sends; the empty constructor leaves them null for assignment one
     * by one.
     */
    public CampaignsUpdateMethod(String apiKey,String cid,String name,MailChimpObject valueItem) {
        this.apikey = apiKey;
        this.cid = cid;
        this.name = name;
        this.value = valueItem;
    }
}
