/* Stand-in of the platform: language codes as in "en" or "fr_CA" to locales. */
package org.selveno.utils;

import java.util.Locale;

public final class LanguageCodeConverters {

    private LanguageCodeConverters() {
    }

    public static Locale getLocaleFromCode(String code) {
        return code == null ? null : languageCodeToLocale(code);
    }

    public static Locale languageCodeToLocale(String code) {
        return code == null ? null : Locale.forLanguageTag(code.replace('_', '-'));
    }
}
