package org.selveno.modules.mailchimp.api.campaigns.create;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * Extra settings for one campaign type. Set only the key that matches the chosen type; each one is
 * a free-form object.
 */
public class TypeOpts extends MailChimpObject{

    //Optional for rss campaigns.
    @Field
    public MailChimpObject rss;

    //Optional for A/B Split campaigns.
    @Field
    public MailChimpObject absplit;

    //Optional for auto campaigns.
    @Field
    public MailChimpObject auto;

}
