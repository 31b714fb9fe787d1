/* Stand-in of the platform: text helpers. */
package org.selveno.utils;

import java.text.Normalizer;

public final class TextUtils {

    private TextUtils() {
    }

    /** The text without its diacritics ("é" becomes "e"). */
    public static String removeAccents(String text) {
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
