package org.selveno.modules.mailchimp.api.lists;

import com.ecwid.mailchimp.MailChimpObject;

import java.util.List;

public class MergeVarsResult extends MailChimpObject {

    /**
     * Per-list block of the response, carrying the list's id and name alongside its merge vars.
     */
    public static class MergeVarsData extends MailChimpObject {

        @MailChimpObject.Field
        public String id;       // The id of the list

        @MailChimpObject.Field
        public String name; // The name of the list

        @MailChimpObject.Field
        public List<MergeVars> merge_vars;  // The MergeVar proper fields (taken in the MergeVar class)
    }



    @MailChimpObject.Field
    public List<MergeVarsData> data;
}
