/*
 * Campaign and notes booleans, used for both salesforce and highrise in CrmTracking.
 */
package org.selveno.modules.mailchimp.api.campaigns.create;

import com.ecwid.mailchimp.MailChimpObject;

public class Salesforce extends MailChimpObject{

    @Field
    public Boolean campaign;
    @Field
    public Boolean notes;
}
