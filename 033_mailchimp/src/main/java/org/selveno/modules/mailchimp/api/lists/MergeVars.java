package org.selveno.modules.mailchimp.api.lists;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * Describes one list merge var; also the vars payload carried by
 * MailChimpSelvenoMergeVars.MergeVarsLocal.
 */
public class MergeVars extends MailChimpObject {

        @MailChimpObject.Field
        public Double id;

        @MailChimpObject.Field
        public String field_type;

        @MailChimpObject.Field
        public String name; // merge var name

        @MailChimpObject.Field
        public Boolean req; // is the merge var required?

        @MailChimpObject.Field
        public Boolean show; // should this merge var be shown?

        @MailChimpObject.Field
        public String size;

        @MailChimpObject.Field
        public String tag; // merge tag to use for this var

    }
