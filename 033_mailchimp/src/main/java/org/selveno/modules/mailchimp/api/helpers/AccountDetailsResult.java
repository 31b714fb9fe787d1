/*
 * Holds the account-details reply. The annotated fields carry username and user_id, plus a nested
 * contact record with first and last name, email and company.
 */
package org.selveno.modules.mailchimp.api.helpers;

import com.ecwid.mailchimp.MailChimpObject;

public class AccountDetailsResult extends MailChimpObject {

    @MailChimpObject.Field
    public String username;

    @MailChimpObject.Field
    public String user_id;

    @MailChimpObject.Field
    public Contact contact;

    /**
     * This is a nested MailChimpObject, so the contact part of the reply gets its own typed
     * fields.
     */
    public static class Contact extends MailChimpObject {

        @MailChimpObject.Field
        public String fname;

        @MailChimpObject.Field
        public String lname;

        @MailChimpObject.Field
        public String email;

        @MailChimpObject.Field
        public String company;

    }

}
