/*
 * One folder returned by folders/list: id, name, type and the creation time, kept as a raw string,
 * not parsed.
 */
package org.selveno.modules.mailchimp.api.folders;

import com.ecwid.mailchimp.MailChimpObject;

public class FolderResult extends MailChimpObject {

    @Field
    public Integer folder_id;
    @Field
    public String name;// : "Folder 1",
    @Field
    public String date_created;//: "2011-07-27 15:12:43",
    @Field
    public String type;//: "campaign",
    @Field
    public Integer cnt;//: 2


}
