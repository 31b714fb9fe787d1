/* Stand-in of the platform: module messages from resource bundles on the class path. */
package org.selveno.utils.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages {

    private Messages() {
    }

    /** The message of key in the bundle (e.g. "resources.my-module" for resources/my-module*.properties). */
    public static String get(String bundle, String key, Locale locale) {
        return ResourceBundle.getBundle(bundle, locale).getString(key);
    }
}
