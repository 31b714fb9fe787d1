package org.selveno.modules.mailchimp.api.campaigns.create;

import com.ecwid.mailchimp.MailChimpObject;

import java.util.List;

import org.selveno.modules.mailchimp.api.campaigns.list.Tracking;

/**
 * Settings sent as the options hash of campaigns/create. Every field is a wrapper type, so an
 * unset value stays null rather than becoming false or 0; nothing here gets a default on the Java
 * side. tracking uses the same Tracking type that campaigns/list returns in Data, so settings read
 * back have the same shape as settings sent. analytics holds one query string per tracking system.
 * crm_tracking should carry only one of its CRM keys. The template and folder ids are Integers,
 * while list_id is a String, matching the types in Data.
 */
public class Options extends MailChimpObject {

    //The id for the list to send this campaign to (see lists/ for getting lists and their IDs).
    @Field
    public String list_id;




    //The current campaign subject
    @Field
    public String subject;

    //The current campaign 'from email' address -- if you would like the FROM and REPLY-TO to be different, you can add a 'headers' option.
    @Field
    public String from_email;

    //The current campaign 'from name'
    @Field
    public String from_name;

    //Not required for RSS Campaigns. The text to use for the To: header - generally, *|FNAME|* *|LNAME|* would be a good start. * In order to maintain consistency throughout the application, and allow for less manual error, we will always use the Mail Chimp *|MERGE|* syntax for dynamically replaced content.
    @Field
    public String to_name;

    //The template to use for the campaign - if this isn't set, the included Mail Chimp default will be used.
    @Field
    public Integer template_id;

    //This campaign should be run under the template contained by a given gallery URL.
    @Field
    public  Integer gallery_template_id;

    //A base template to start from
    @Field
    public  Integer base_template_id;

    //The id of the folder to assign this campaign.
    @Field
    public  Integer folder_id;

    //Any or all of the following values can be supplied to indicate how the campaign should be tracked.
    @Field
    public Tracking tracking;//'tracking' => array('opens' => true, 'html_clicks' => true, 'text_clicks' => false)) )
    //The title of the campaign. If not supplied, the campaigns subject will be inherited.
    @Field
    public String title;

    //Set to true to enable Email Authentication, also known as VERP Sending.
    // This is highly recommended and defaults to true.
    @Field
    public Boolean authenticate;

    //Optional. - if supplied, this can either be false, or a hash with keys that represent one of the supported tracking systems, and values of the query strings
    @Field
    public  Analytics analytics;

    //If set/supplied, Mail Chimp will append a footer to the email.
    // This can be set and forgotten on your Mail Chimp Account Settings panel.
    @Field
    public  Boolean auto_footer;

    //Set to true to automatically inline the CSS included with the template and content areas.
    // NOTE: This will strip all <style> blocks from your content areas.
    @Field
    public  Boolean inline_css;

    //Set to true to auto-generate the Text version of the email. * NOTE: If you do this, consider yourself warned about sending an 'empty' alt-part plain-text only email.
    @Field
    public  Boolean generate_text;

    //Set to true if you want to automatically schedule a Tweet for this campaign to be sent out at the same time the email sends.
    @Field
    public Boolean auto_tweet;

    //Set to a hash of parameters, including a 'message' that you want to send to Facebook for: I second that * - and the url will be the same associated with the Mail Chimp campaign archive. If you connected to Facebook with scope 'publish_stream', you send them right away. If you connected with 'manage_pages', you can set the go_live_time key (like 2011-01-25 3:14 PM) and they will be scheduled to go out at the same time the campaign is sent.
    @Field
    public List<MailChimpObject> auto_fb_post;




    //Set to either true or false to explicitly enable or disable Facebook Comments on the archive page at the campaign level. If omitted, the Facebook Comment settings from the List will be used.
    @Field
    public  Boolean fb_comments;

    //Whether or not the campaign is using timewarp.
    @Field
    public  Boolean timewarp;

    //Set to true if your campaign uses ecommerce tracking and you want to enable order tracking. If set to true, you must have ecomm360.js installed on your site.
    @Field
    public Boolean ecomm360;

    //Pass an array with a single salesforce or highrise key with a boolean valued attribute campaign and notes.
    @Field
    public CrmTracking crm_tracking;
}
