/* Stand-in of the platform: date helpers. */
package org.selveno.utils;

public final class DateUtils {

    private DateUtils() {
    }

    /** A duration in words: "1 hour 2 minutes 3 seconds 45 milliseconds" (zero parts left out). */
    public static String formatDurationWords(long durationMillis) {
        long[] amounts = {durationMillis / 3600000, durationMillis / 60000 % 60, durationMillis / 1000 % 60, durationMillis % 1000};
        String[] units = {"hour", "minute", "second", "millisecond"};
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                words.append(words.length() > 0 ? " " : "").append(amounts[i]).append(' ').append(units[i]).append(amounts[i] > 1 ? "s" : "");
            }
        }
        return words.length() > 0 ? words.toString() : "0 milliseconds";
    }
}
