/*
 * The folders/list reply is a plain list of FolderResult entries, not a wrapper object.
 */
package org.selveno.modules.mailchimp.api.folders;

import java.util.ArrayList;

public class FoldersListResult extends ArrayList<FolderResult> {

}
