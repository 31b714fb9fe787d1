/* Stand-in of the platform: file helpers. */
package org.selveno.utils;

public final class FileUtils {

    private FileUtils() {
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
