/*
 * Stand-in of the platform: the resource bundle of a module, found by base name or by the module's name ("Workspace
 * Factory" is resources/workspace-factory.properties).
 */
package org.selveno.utils.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SelvenoResourceBundle {

    private final String bundleName;
    private final Locale locale;

    public SelvenoResourceBundle(String basename, Locale locale, String templatesPackageName) {
        String name = basename;
        try {
            ResourceBundle.getBundle(basename, locale);
        } catch (MissingResourceException e) {
            name = "resources." + templatesPackageName.toLowerCase(Locale.ROOT).replace(' ', '-');
        }
        this.bundleName = name;
        this.locale = locale;
    }

    /** The message with its arguments, or defaultValue (formatted the same way) when the key is missing. */
    public String getFormatted(String key, String defaultValue, Object... arguments) {
        String pattern = Messages.get(bundleName, key, locale, defaultValue);
        return pattern == null ? null : new MessageFormat(pattern, locale).format(arguments);
    }
}
