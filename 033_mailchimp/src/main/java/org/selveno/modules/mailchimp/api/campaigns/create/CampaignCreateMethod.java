package org.selveno.modules.mailchimp.api.campaigns.create;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

import org.selveno.modules.mailchimp.api.campaigns.list.CampaignListResult;

/**
 * Sent as the v2.0 campaigns/create call. The reply is read into a CampaignListResult, so it has
 * the same total, data and errors fields as a campaign listing.
 */
@MailChimpMethod.Method(
        name = "campaigns/create",
        version = MailChimpAPIVersion.v2_0 )
public class CampaignCreateMethod extends MailChimpMethod<CampaignListResult> {

    //Type of campaign to create. One of "regular", "plaintext", "absplit",
    // "rss", "auto". Plaintext will become obsolete at some point, please use "regular" instead.
    @Field
    public String type;//	string	required

    //A hash of various options for the campaign.
    // Some options are required, while others are always set by default and can be ommited.
    @Field
    public Options options;// "options": "{options array}"	optional


    //A hash representing the different possible contents for the campaign.
    @Field
    public Content content;//	"content": {content object}	optional

    //Optionally segment this campaign - pass the same segment options that you would use on the campaign segmentation screens in the web application (using the match type and conditions).
    @Field
    public MailChimpObject segment_opts;

    // Type specific options (rss, absplit or auto campaigns).
    @Field
    public TypeOpts type_opts;


    public CampaignCreateMethod() {

    }

    /**
     * Sets the key and starts options and content as empty objects, so callers can fill in their
     * fields without null checks. type still has to be set before the call is sent.
     */
    public CampaignCreateMethod(String apikey) {
        this.apikey = apikey;
        this.options = new Options();
        this.content = new Content();
    }
}
