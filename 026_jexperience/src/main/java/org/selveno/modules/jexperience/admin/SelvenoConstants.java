/*
 * Holds shared JCR property and node type names as string constants.
 */
package org.selveno.modules.jexperience.admin;

public class SelvenoConstants {
    public static final String J_TEMPLATE_NAME = "j:templateName";
    public static final String JNT_VANITY_URLS = "jnt:vanityUrls";
}
