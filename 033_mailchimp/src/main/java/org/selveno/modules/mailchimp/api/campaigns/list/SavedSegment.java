package org.selveno.modules.mailchimp.api.campaigns.list;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * A saved segment used by the campaign; type is either static or fuzzy.
 */
public class SavedSegment extends MailChimpObject{

    @Field
    public Integer id;

    //static or fuzzy
    @Field
    public String type;
    @Field
    public String name;//marketing Tips Segment

}
