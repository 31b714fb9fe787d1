package org.selveno.modules.mailchimp.api.folders;

import com.ecwid.mailchimp.MailChimpAPIVersion;
import com.ecwid.mailchimp.MailChimpMethod;

@MailChimpMethod.Method(
        name = "folders/list",
        version = MailChimpAPIVersion.v2_0 )
public class FoldersListMethod extends MailChimpMethod<FoldersListResult> {


    //Optional.
    // Not used if omitted, but if one of 'campaign' or 'autoresponder' is provided, only that type of folder will be returned.
    @Field
    public String type;

    public FoldersListMethod() {

    }

    /**
     * type limits the listing to 'campaign' or 'autoresponder' folders. When it is left out,
     * folders of every type are returned.
     */
    public FoldersListMethod(String apiKey, String type) {
        this.apikey = apiKey;
        this.type = type;
    }
}
