package org.selveno.modules.mailchimp.api.campaigns.list;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;

/**
 * Calls v2.0 campaigns/list. Every field is optional, so a call with only the key lists all
 * campaigns it can see, one page at a time.
 */
@MailChimpMethod.Method(
        name = "campaigns/list",
        version = MailChimpAPIVersion.v2_0 )
public class CampaignListMethod extends MailChimpMethod<CampaignListResult> {

   /**
    * Filter parameters allow you to filter the results of campaigns a user has access to:
    * list_id we want campaigns sent to the specified list id
    * status the status of the campaigns we want (one of "save", "paused", "schedule", "sending","sent")
    * type the type of the campaigns we want (one of "regular", "plaintext", "absplit", "rss", "inspection")
    * from_name the from name of the campaigns we want (not LIKE)
    * from_email the from email of the campaigns we want (not LIKE)
    * title the title of the campaigns we want (not LIKE)
    * subject the subject of the campaigns we want (not LIKE)
    * sendtime_start the minimum send time of the campaigns we want - GMT
    * sendtime_end the maximum send time of the campaigns we want - GMT
    * uses_segment whether to return just campaigns with or without segmentation enabled - ("Y" or "N")
    * create_time_start the minimum create time of the campaigns we want - GMT - YYYY-MM-DD format
    * create_time_end the maximum create time of the campaigns we want - GMT - YYYY-MM-DD format
    */
    @Field
    public Filters filters;


  /**
   *  start the page number to show (use with 'limit') optional
   */
    @Field
    public Integer start;


  /**
   * limit the number of records to return - defaults to 25, upper limit set at 1000 optional
   */
    @Field
    public Integer limit;


  /**
   * sort_field "create_time" or "send_time" to sort results optional
   */
    @Field
    public String sort_field;

  /**
   *  sort_dir "DESC" or "ASC" - case sensitive for sort optional

   */
    @Field
    public String sort_dir;

    public CampaignListMethod() {

    }

    /**
     * Narrows the listing to a single campaign id through the filters. start and limit stay null,
     * so the service's paging defaults apply; for example, limit would otherwise default to 25.
     */
    public CampaignListMethod(String apikey,  String campaignId) {
        this.apikey = apikey;
        this.filters = new Filters();
        this.filters.campaign_id = campaignId;
    }
}
