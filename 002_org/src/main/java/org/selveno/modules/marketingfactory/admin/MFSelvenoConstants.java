/*
 * Holds four repository names with the j: and jnt: prefixes, apart from the module's own
 * wem-prefixed names.
 */
package org.selveno.modules.marketingfactory.admin;

public class MFSelvenoConstants {
    public static final String J_TEMPLATE_NAME = "j:templateName";
    public static final String J_HIDDEN_TEMPLATE = "j:hiddenTemplate";
    public static final String JNT_VANITY_URLS = "jnt:vanityUrls";
    public static final String JNT_CONTENT_FOLDER = "jnt:contentFolder";
}
