package org.selveno.modules.mailchimp.api.lists;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * One webhook of a list: its URL, the list events it is called for and the sources of those events.
 */
public class WebHookResult extends MailChimpObject {

    public static class Actions extends MailChimpObject {

        @MailChimpObject.Field
        public Boolean subscribe;

        @MailChimpObject.Field
        public Boolean unsubscribe;

        @MailChimpObject.Field
        public Boolean profile;

        @MailChimpObject.Field
        public Boolean cleaned;

        @MailChimpObject.Field
        public Boolean upemail;

        @MailChimpObject.Field
        public Boolean campaign;
    }

    public static class Sources extends MailChimpObject {

        @MailChimpObject.Field
        public Boolean user;

        @MailChimpObject.Field
        public Boolean admin;

        @MailChimpObject.Field
        public Boolean api;
    }

    @MailChimpObject.Field
    public String url;

    @MailChimpObject.Field
    public Actions actions;

    @MailChimpObject.Field
    public Sources sources;
}
