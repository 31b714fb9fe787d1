/*
 * Request for the lists/merge-vars call. The reply is read into MergeVarsResult.
 */
package org.selveno.modules.mailchimp.api.lists;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

import java.util.ArrayList;
import java.util.List;

@MailChimpMethod.Method(
    name = "/lists/merge-vars",
    version = MailChimpAPIVersion.v2_0
)
public class MergeVarsMethod extends com.ecwid.mailchimp.MailChimpMethod<MergeVarsResult> {

    /**
     * Starts as an empty list, so callers can add list ids without creating the list first.
     */
    @MailChimpObject.Field
    public List<String> id = new ArrayList<String>();   // Array of list ids to request merge tag data for.
}
