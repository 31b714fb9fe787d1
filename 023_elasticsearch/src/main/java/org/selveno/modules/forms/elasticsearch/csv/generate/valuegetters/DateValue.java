/*
 * Formats a date answer as one cell, using the JVM's default locale and SHORT styles.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;

public class DateValue implements ValueGetter {
    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) {
        DateFormat dateFormat;
        // Default labels get the date and the time, other fields only the date; a null label is
        // handled like a form field.
        if(l != null && l.isDefaultLabel()) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        } else {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        }
        return dateFormat.format(DatatypeConverter.parseDate(resultList.get(0).toString()).getTime()) + CsvGeneration.COLUMN_SEPARATOR;
    }

    /**
     * Returns true when the first result, as text, parses as an XML Schema dateTime; any other
     * text returns false instead of throwing.
     */
    public static boolean isDate(List resultsList) {
        try {
            DatatypeConverter.parseDate(resultsList.get(0).toString());
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
