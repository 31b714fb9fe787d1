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

    /** Replaces every part of the text that starts with prefix and ends with suffix (both included). */
    public static String replaceBoundedString(String text, String prefix, String suffix, String replacement) {
        StringBuilder result = new StringBuilder();
        int from = 0;
        int start;
        while ((start = text.indexOf(prefix, from)) >= 0) {
            int end = text.indexOf(suffix, start + prefix.length());
            if (end < 0) {
                break;
            }
            result.append(text, from, start).append(replacement);
            from = end + suffix.length();
        }
        return result.append(text.substring(from)).toString();
    }
}
