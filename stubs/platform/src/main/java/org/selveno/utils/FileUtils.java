/* Stand-in of the platform: file helpers. */
package org.selveno.utils;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class FileUtils {

    private static final Map<String, String> ICONS = Map.ofEntries(Map.entry("png", "img"), Map.entry("jpg", "img"),
            Map.entry("jpeg", "img"), Map.entry("gif", "img"), Map.entry("svg", "img"), Map.entry("mp4", "video"),
            Map.entry("avi", "video"), Map.entry("mov", "video"), Map.entry("mp3", "sound"), Map.entry("wav", "sound"),
            Map.entry("pdf", "pdf"), Map.entry("zip", "zip"), Map.entry("rar", "rar"), Map.entry("doc", "doc"),
            Map.entry("docx", "doc"), Map.entry("odt", "doc"), Map.entry("xls", "xls"), Map.entry("xlsx", "xls"),
            Map.entry("ods", "xls"), Map.entry("ppt", "ppt"), Map.entry("pptx", "ppt"), Map.entry("odp", "ppt"),
            Map.entry("java", "java"), Map.entry("html", "html"), Map.entry("htm", "html"), Map.entry("txt", "txt"));

    private FileUtils() {
    }

    /** The icon type of a file name by its extension ("img", "pdf", "doc" …), "file" when unknown. */
    public static String getFileIcon(String fileName) {
        return ICONS.getOrDefault(StringUtils.substringAfterLast(StringUtils.defaultString(fileName), ".")
                .toLowerCase(Locale.ROOT), "file");
    }

    /** The size in bytes as text, e.g. "1.5 KB". */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
