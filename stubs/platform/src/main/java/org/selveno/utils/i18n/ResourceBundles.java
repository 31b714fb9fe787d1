/* Stand-in of the platform: resource bundles of a module (resources/<module>.properties) and of the platform. */
package org.selveno.utils.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.selveno.data.templates.SelvenoTemplatesPackage;

public final class ResourceBundles {

    private ResourceBundles() {
    }

    /** The module's bundle for the locale, or null when it has none. */
    public static ResourceBundle get(SelvenoTemplatesPackage module, Locale locale) {
        try {
            return module == null ? null : ResourceBundle.getBundle("resources." + module.getName(),
                    locale != null ? locale : Locale.ENGLISH, Thread.currentThread().getContextClassLoader());
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /** The platform's own messages (org/selveno/host/messages.properties). */
    public static ResourceBundle getInternal(Locale locale) {
        return ResourceBundle.getBundle("org.selveno.host.messages", locale != null ? locale : Locale.ENGLISH,
                ResourceBundles.class.getClassLoader());
    }
}
