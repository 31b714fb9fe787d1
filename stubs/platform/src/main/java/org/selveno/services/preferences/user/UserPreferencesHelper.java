/* Stand-in of the platform: reads a user's preferences from the user node. */
package org.selveno.services.preferences.user;

import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.services.content.decorator.JCRUserNode;

public final class UserPreferencesHelper {

    private UserPreferencesHelper() {
    }

    /** The locale of the user's preferredLanguage property, or null when it is not set. */
    public static Locale getPreferredLocale(JCRUserNode user) throws RepositoryException {
        return user.hasProperty("preferredLanguage")
                ? Locale.forLanguageTag(user.getProperty("preferredLanguage").getString()) : null;
    }
}
