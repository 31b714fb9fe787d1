package org.selveno.modules.forms.formserialization;

import java.util.Comparator;
import java.util.Locale;

public class CustomLocaleComparator implements Comparator<Locale> {

    private Locale uiLocale;

    public CustomLocaleComparator(Locale uiLocale) {
        this.uiLocale = uiLocale;
    }

    @Override
    public int compare(Locale l1, Locale l2) {
        // Orders locales by their names as shown in the UI locale, so lists sort alphabetically
        // for the reader. The comparison is case-sensitive.
        return l1.getDisplayName(getUiLocale()).compareTo(l2.getDisplayName(getUiLocale()));
    }

    private Locale getUiLocale() {
        return uiLocale;
    }
}
