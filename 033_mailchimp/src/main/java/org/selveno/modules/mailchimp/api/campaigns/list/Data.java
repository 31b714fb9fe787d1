package org.selveno.modules.mailchimp.api.campaigns.list;

import com.ecwid.mailchimp.MailChimpObject;

import java.util.List;

import org.selveno.modules.mailchimp.api.campaigns.create.TypeOpts;

/**
 * One campaign as returned by campaigns/list. Times are kept as the strings the service sends and
 * are never parsed here. send_time is null and emails_sent is 0 until the campaign goes out;
 * folder_id is 0 when it is in no folder. auto_fb_post is a String because it holds either false
 * or the posted URL. analytics and analytics_tag are plain strings, unlike the Analytics object
 * sent on create. The timewarp fields, tests_sent and tests_remain are only filled for those kinds
 * of campaign, so expect null elsewhere. For segment details, prefer the saved_segment ids over
 * segment_text or segment_opts, which may not match the segment as it stands now.
 */
public class Data extends MailChimpObject {

    // The id for the campaign
    @Field
    public String id;

    //The web id for campaign
    @Field
    public Integer web_id;

    // the list id the campaign was sent to
    @Field
    public String list_id;

    //the id for the folder the campaign is in (0 if in no folder)
    @Field
    public Integer folder_id;

    //the id of the template used in this campaign
    @Field
    public Integer template_id;


    //the content type for the campaign - either "html" or "template"
    @Field
    public String content_type;


    //the title of the campaign
    @Field
    public String title;


    //the type of campaign (regular, plaintext, absplit, rss, trans, auto)
    @Field
    public String type;


    //The date/time the campaign was created
    @Field
    public String create_time;


    //the date/time the campaign was sent (null if not sent)

    @Field
    public String send_time;


    //total number of emails we sent (0 if not sent)
    @Field
    public Integer emails_sent;

    //the current status of the campaign (sending, paused, save, schedule, sent)
    @Field
    public String status;
    //the 'from' name on the campaign (not email address)
    @Field
    public String from_name;

    //the reply-to email address for the camapign
    @Field
    public String from_email;

    //the subject line for the campaign
    @Field
    public String subject;

    //the built in 'to' name for the campaign - generally will be *|FNAME|*
    @Field
    public String to_name;

    //the url for the archive version of this campaign
    @Field
    public String archive_url;

    //Inline CSS styles will be automatically included if this is true
    @Field
    public Boolean inline_css;

    //the Google Analytics tag embeded into click-tracked link in the campaign
    @Field
    public String analytics;

    //the Google Analytics tag embedded into any link in the campaign
    @Field
    public String analytics_tag;
    //true/false - whether or not the VERP authentication is enabled for this campaign
    @Field
    public Boolean authenticate;
    //true/false - whether or not the ecomm360 tracking is enabled for this campaign
    @Field
    public Boolean ecomm360;
    //true/false - whether or not the auto tweet was enabled for this campaign
    @Field
    public Boolean auto_tweet;

    //false/post URL - the url posted to facebook if the auto post to facebook was enabled for this campaign
    @Field
    public String auto_fb_post;

    //true/false - whether or not the auto footer was enabled for this campaign, always false if the campaign was sent to a "free" account
    @Field
    public Boolean auto_footer;

    //true/false - whether or not the campaign is using timewarp
    @Field
    public Boolean timewarp;
    //If this is a timewarped campaign, this is the schedule.
    @Field
    public String timewarp_schedule;

    //If this is a timewarped campaign, this is the id of the parent campaign
    @Field
    public String parent_id;

    //If this is a timewarped campaign, this indicates it is one of the child campaigns
    @Field
    public Boolean  is_child;

    //Only populated if this is an A/B Split campaign, this is a comma delimited list of the test emails that we sent to.
    // This is important for determining the combinations available for the winner combination.
    @Field
    public String tests_sent;

    //Only populated if this is an A/B Split campaign, this is the number of emails we're going to send to the remaining recipients based on the winner determination.
    @Field
    public Integer tests_remain;

    //The array struct for the tracking options for this campaign.
    @Field
    public Tracking tracking;

    // Populated with the text of the segment used on this campaign,
    // if this is a valid array with saved segment conditions.
    // Keep in mind, an empty set of conditions may be pulled as an array, so if this looks
    // right the recipient count is inaccurate, pull down the saved segment.
    @Field
    public String segment_text;


    // an array of information pulled from the campaigns segmentation options call.
    // Note that we do not recommend trying to recreate the segment or take action against this data directly -
    // segments can change at any time - especially using things like dynamic dates.
    // Better to see if the list of saved_segments has an id in it and use the campaigns/segments API call!
    @Field
    public List<MailChimpObject> segment_opts;


    //An array of the saved segments used by the segment opts.
    @Field
    public List<SavedSegment> saved_segment;

    //only populated for older Rss campaigns.
    @Field
    public List<TypeOpts> type_opts;


    //total number of comments on this campaign
    @Field
    public Integer comments_total;

    //number of unread comments for this user
    @Field
    public Integer comments_unread;

   /**
    * Share-card details for the campaign; its enabled flag arrives as a String.
    */
   @Field
    public SocialCard social_card;
}
