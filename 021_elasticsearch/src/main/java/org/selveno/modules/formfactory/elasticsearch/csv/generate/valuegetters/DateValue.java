/*
 * Formats an ISO 8601 (xsd:dateTime) value as a short localized date in the default locale, ending
 * with a semicolon. isDate tests whether the first list element parses in that form.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;

public class DateValue implements ValueGetter {
    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) {
        DateFormat dateFormat;
        // Default labels get both date and time; other labels get the date only. A null label
        // counts as not default.
        boolean isDefaultField = l != null && l.isDefaultLabel();

        if (isDefaultField) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        } else {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        }

        return dateFormat.format(DatatypeConverter.parseDate(resultList.get(0).toString()).getTime()) + ";";
    }

    /**
     * Succeeds only when the whole text parses as an xsd:dateTime; any parse failure returns
     * false.
     */
    public static boolean isDate(List resultsList){
        try {
            DatatypeConverter.parseDate(resultsList.get(0).toString());
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
