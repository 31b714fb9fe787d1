package org.selveno.modules.mailchimp.api.campaigns.create;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * Content of a new campaign. Nothing here is required on the Java side, but the service wants html
 * for every campaign type except auto. If archive is used, archive_type must be given with it.
 * sections and url are the other ways to supply content.
 */
public class Content extends MailChimpObject {

    //Content for the Email in valid HTML. Note: this is required for all campaign types except 'auto'. Include this separate from the body and plain text of the email ideally using template content areas.
    @Field
    public String html;

    //Please see 'template_content' in /campaigns/create for valid sections and an example structure. This can be formatted as a URL encoded query string, or an actual array.
    @Field
    public MailChimpObject sections;

    //Plain-text version of the campaign content.
    // If left empty, this will be auto-generated for you.
    @Field
    public String text;

    //The url to use for the 'archive' version of the content you're sending.
    // The following special tags will be replaced on a per-recipient basis at send time:
    // *|UNIQID|* - will be replaced with a unique identifier for the recipient's email. *|be sure to include the pipe-style tags to make it easy to replace* Alternatively, you can use the special *|ARCHIVE|* merge tag to use the archiving features of the Mail Chimp application.
    @Field
    public String url;

    //The raw content of the message (HTML, MailChimp Template Language, or TXT)
    @Field
    public String archive;

    //Optional. Required if using 'archive'; if providing the raw content of a pre-existing campaign archive through the 'archive' value.
    // To receive a base64-encoded archive, please use one of the following values to specify the format of the archive: html, pdf, mht, text
    @Field
    public String archive_type;
}
