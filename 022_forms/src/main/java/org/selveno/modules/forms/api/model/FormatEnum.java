package org.selveno.modules.forms.api.model;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Enumeration for the existents time formats used
 * 
 */
public class FormatEnum {
	/**
	 * Date patterns keyed by period. The comment at the next line lists them by length, from year
	 * to day.
	 */
	public static enum FormatKey {
		// order by length
		year("YYYY"), month("YYYYMM"), week("YYYYww"), day("YYYYMMdd");
		private final String format;

		private FormatKey(String s) {
			format = s;
		}

		/**
		 * Returns the pattern, not the constant name. For example, week.toString() gives "YYYYww".
		 */
		public String toString() {
			return this.format;
		}

		/**
		 * Returns the pattern from a given key
		 * 
		 * @param key
		 *            The key we want the pattern of.
		 * @return a DateTimeFormatter object containing a pattern.
		 */
		public static DateTimeFormatter getPatternFromKey(String key) {
			// The key must match a constant name exactly, such as "month". Any other value makes
			// valueOf throw IllegalArgumentException.
			String pattern = valueOf(key).toString();
			// Weeks are printed with their week-based year (xxxx): Joda's YYYY is the calendar year.
			return DateTimeFormat.forPattern(valueOf(key) == week ? "xxxxww" : pattern);
		}
	}
}
