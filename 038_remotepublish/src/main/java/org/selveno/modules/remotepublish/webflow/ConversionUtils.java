package org.selveno.modules.remotepublish.webflow;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/** Conversions of a schedule (a Quartz cron expression: seconds minutes hours day-of-month month day-of-week). */
public final class ConversionUtils {

    private ConversionUtils() {
    }

    /** The schedule in the five fields of the settings screen's cron widget: minutes hours day-of-month month day-of-week. */
    public static String convertScheduleToCronFormat(String schedule) {
        String[] fields = StringUtils.split(schedule);
        return StringUtils.join(new String[] {fields[1], fields[2], fields[3], fields[4], fields[5]}, ' ')
                .replace('?', '*');
    }

    /** The schedule in words: a daily run at a fixed time is told as such, anything else as its expression. */
    public static String describeSchedule(String schedule, Locale locale) {
        String[] fields = StringUtils.split(schedule);
        if (StringUtils.isNumeric(fields[1]) && StringUtils.isNumeric(fields[2]) && "*?".contains(fields[3])
                && "*".equals(fields[4]) && "*?".contains(fields[5])) {
            return String.format(locale, "Every day at %02d:%02d", Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[1]));
        }
        return "Cron " + schedule;
    }
}
