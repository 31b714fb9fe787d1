/* Stand-in of the platform: messages of the modules' resource bundles (resources/<name>.properties). */
package org.selveno.utils.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

    private Messages() {
    }

    /** The message, or defaultValue when the bundle or the key is missing. */
    public static String get(String bundleName, String key, Locale locale, String defaultValue) {
        try {
            return ResourceBundle.getBundle(bundleName, locale != null ? locale : Locale.ENGLISH).getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /** The message, or the key when it is missing. */
    public static String get(String bundleName, String key, Locale locale) {
        return get(bundleName, key, locale, key);
    }

    /** The message with its {0}, {1} … replaced by the arguments. */
    public static String getWithArgs(String bundleName, String key, Locale locale, Object... arguments) {
        return new MessageFormat(get(bundleName, key, locale), locale).format(arguments);
    }
}
