package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;
import com.ecwid.mailchimp.MailChimpObject;

@MailChimpMethod.Method(
    name = "templates/list",
    version = MailChimpAPIVersion.v2_0
)
public class TemplateListMethod extends MailChimpMethod<TemplateListResult> {

    /**
     * Boolean wrappers, so an unset flag stays null instead of defaulting to false.
     */
    public static class Types extends MailChimpObject {

        @MailChimpObject.Field
        public Boolean user; // false

        @MailChimpObject.Field
        public Boolean gallery; // false

        @MailChimpObject.Field
        public Boolean base; // false
    }

    /**
     * folder_id is a String here, while the add and update methods use Integer.
     */
    public static class Filters extends MailChimpObject {

        @MailChimpObject.Field
        public String category; // optional - optional category name
                                // to restrict the results to

        @MailChimpObject.Field
        public String folder_id; // optional - optional folder id to
                                 // restrict results to - public
                                 // templates (user/base/gallery)
                                 // have no folder_id

        @MailChimpObject.Field
        public Boolean include_inactive; // false - include
                                         // templates that have been
                                         // marked inactive.

        @MailChimpObject.Field
        public Boolean inactive_only; // false - only include
                                      // templates that have been
                                      // marked inactive. This
                                      // overrides include_inactive
                                      // above.

        @MailChimpObject.Field
        public Boolean include_drag_and_drop; // false - include
                                              // templates
                                              // leveraging our new
                                              // Drag and Drop editor.
                                              // This param is only
                                              // needed to be set to
                                              // true if
                                              // include_inactive is
                                              // not set.
    }

    @MailChimpObject.Field
    public Types types; // The types of templates to return. You
                        // identify the types with boolean value
                        // flags. At least one type must be set to
                        // true in order to match any templates.

    @MailChimpObject.Field
    public Filters filters; // optional - options to further filter
                            // the results

    public TemplateListMethod(String apiKey, boolean include_inactive) {
        this.apikey = apiKey;
        types = new Types();
        // Only user templates are requested; since at least one type must be true, all false would
        // match nothing.
        types.user = true;
        types.gallery = false;
        types.base = false;
        filters = new Filters();
        // The argument drives include_inactive; inactive_only stays null, so nothing overrides it.
        filters.include_inactive = include_inactive;
        // Drag-and-drop templates are always included, so this constructor cannot exclude them.
        filters.include_drag_and_drop = true;
    }

    /**
     * No-arg form leaves types and filters null; the caller must fill them.
     */
    public TemplateListMethod() {
    }
}
