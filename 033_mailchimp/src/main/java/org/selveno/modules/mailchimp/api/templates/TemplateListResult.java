package org.selveno.modules.mailchimp.api.templates;

import com.ecwid.mailchimp.MailChimpObject;

import java.util.List;

public class TemplateListResult extends MailChimpObject {

    /**
     * Which fields are filled depends on the template type, as the field notes say; only User
     * carries folder_id.
     */
    public static class User extends MailChimpObject {

        @MailChimpObject.Field
        public Integer id; // The ID for the new template

        @MailChimpObject.Field
        public String name; // The name of the template

        @MailChimpObject.Field
        public String layout; // The layout used for the template.
                              // Broadly will be one of '1 column',
                              // '2 column', '1 column centered no
                              // sidebar'.

        @MailChimpObject.Field
        public String category; // The category for the template. Only
                                // present when type=user

        @MailChimpObject.Field
        public String preview_image; // The full URL to the 180px
                                     // preview thumbnail image when
                                     // type=gallery

        @MailChimpObject.Field
        public String date_created; // The date/time the template was
                                    // created

        @MailChimpObject.Field
        public Boolean active; // Is this template active?

        @MailChimpObject.Field
        public Boolean edit_source; // Is this template editable in
                                    // the source HTML editor?

        @MailChimpObject.Field
        public Integer folder_id; // Included in user_templates if not
                                  // '0' and identifies the folder the
                                  // template is in
    }

    /**
     * Same fields as User except folder_id.
     */
    public static class Gallery extends MailChimpObject {

        @MailChimpObject.Field
        public Integer id; // The ID for the new template

        @MailChimpObject.Field
        public String name; // The name of the template

        @MailChimpObject.Field
        public String layout; // The layout used for the template.
                              // Broadly will be one of '1 column',
                              // '2 column', '1 column centered no
                              // sidebar'.

        @MailChimpObject.Field
        public String category; // The category for the template. Only
                                // present when type=user

        @MailChimpObject.Field
        public String preview_image; // The full URL to the 180px
                                     // preview thumbnail image when
                                     // type=gallery

        @MailChimpObject.Field
        public String date_created; // The date/time the template was
                                    // created

        @MailChimpObject.Field
        public Boolean active; // Is this template active?

        @MailChimpObject.Field
        public Boolean edit_source; // Is this template editable in
                                    // the source HTML editor?
    }

    /**
     * Base declares no fields, so its entries expose only what the underlying MailChimpObject map
     * holds.
     */
    public static class Base extends MailChimpObject {}


    /**
     * One list per template type; a type not requested may come back null or empty.
     */
    @MailChimpObject.Field
    public List<User> user;

    @MailChimpObject.Field
    public List<Gallery> gallery;

    @MailChimpObject.Field
    public List<Base> base;
}
