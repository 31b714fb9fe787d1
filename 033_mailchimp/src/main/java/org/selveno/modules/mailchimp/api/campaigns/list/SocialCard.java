/*
 * Social card settings on a listed campaign; enabled is read as a string, not a Boolean.
 */
package org.selveno.modules.mailchimp.api.campaigns.list;

import com.ecwid.mailchimp.MailChimpObject;

public class SocialCard extends MailChimpObject {

    @Field
    public String title;
    @Field
    public String description;
    @Field
    public String image_url;
    @Field
    public String enabled;

}
