/*
 * Request for the v2.0 campaigns/schedule call on campaign cid, carrying two schedule time
 * strings, with the reply read as a TemplateDelResult.
 */
package org.selveno.modules.mailchimp.api.campaigns;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

import org.selveno.modules.mailchimp.api.templates.TemplateDelResult;

@MailChimpMethod.Method(name="campaigns/schedule", version= MailChimpAPIVersion.v2_0)
public class CampaignSheduleMethod extends MailChimpMethod<TemplateDelResult> {

    @MailChimpObject.Field
    public String cid;

    @MailChimpObject.Field
    public String schedule_time;

    @MailChimpObject.Field
    public String schedule_time_b;

    public CampaignSheduleMethod() {
    }

    /**
     * Sets only apikey and cid; both schedule times stay null unless set through the setters
     * before execution.
     */
    public CampaignSheduleMethod(String apikey, String cid) {
        this.apikey = apikey;
        this.cid = cid;
    }

    /**
     * The string is stored and sent as given, with no format check here.
     */
    public void setScheduleTime(String schedule_time) {
        this.schedule_time = schedule_time;
    }

    /**
     * Second time value, also sent unchanged; it stays null if this setter is not called.
     */
    public void setScheduleTimeB(String schedule_time_b) {
        this.schedule_time_b = schedule_time_b;
    }
}
