/*
 * Notes flag that CrmTracking nests under its capsule field.
 */
package org.selveno.modules.mailchimp.api.campaigns.create;

import com.ecwid.mailchimp.MailChimpObject;

public class Capsule extends MailChimpObject {

    @Field
    public Boolean notes;
}
