/* Stand-in of the platform: a module's localized messages, read from its resource bundles on the class path. */
package org.selveno.utils.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.selveno.data.templates.SelvenoTemplatesPackage;

public final class Messages {

    private Messages() {
    }

    /** The message of key in the bundle for the locale, or the key itself when there is none. */
    public static String get(String bundle, String key, Locale locale) {
        return get(bundle, key, locale, key);
    }

    /** A message of the platform's own bundle (resources.SelvenoInternalMessages), or the key. */
    public static String getInternal(String key, Locale locale) {
        return get("resources.SelvenoInternalMessages", key, locale);
    }

    /** The message of key in the bundle for the locale, or defaultValue when there is none. */
    public static String get(String bundle, String key, Locale locale, String defaultValue) {
        try {
            return ResourceBundle.getBundle(bundle, locale != null ? locale : Locale.ENGLISH,
                    Thread.currentThread().getContextClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /** The message of key with its {0}, {1} … replaced by the arguments. */
    public static String getWithArgs(String bundle, String key, Locale locale, Object... arguments) {
        return new MessageFormat(get(bundle, key, locale), locale != null ? locale : Locale.ENGLISH).format(arguments);
    }

    /** The message of key in the module's bundle (resources/&lt;module&gt;.properties), or defaultValue. */
    public static String get(SelvenoTemplatesPackage module, String key, Locale locale, String defaultValue) {
        return module == null ? defaultValue : get("resources." + module.getName(), key, locale, defaultValue);
    }
}
