package org.selveno.modules.docspace.taglibs;

import org.selveno.services.content.JCRContentUtils;

/**
 * Functions of the docspace views.
 */
public class Functions {

    /**
     * The MIME type of a file name, by its extension.
     */
    public static String getMimeType(String fileName) {
        return JCRContentUtils.getMimeType(fileName);
    }
}
