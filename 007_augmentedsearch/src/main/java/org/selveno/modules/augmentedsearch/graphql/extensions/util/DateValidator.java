/*
 * Parses an optional date string from a facet or filter field with an Elasticsearch date-math
 * parser. Relative expressions are resolved against the current clock. A parse failure becomes a
 * DataFetchingException whose message names the field, the value and whether it was a filter or a
 * facet.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.util;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.function.LongSupplier;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.common.time.DateFormatter;
import org.elasticsearch.common.time.DateMathParser;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * The logic for validating a date inside the fields of the facetting...
 */
public final class DateValidator {

    private DateValidator() {
    }

    /**
     * Built once from the strict_date_optional_time pattern and shared by every call; each call
     * derives its own DateMathParser from it.
     */
    private static final DateFormatter DEFAULT_DATE_TIME_FORMATTER = DateFormatter.forPattern("strict_date_optional_time");

    public static Instant validateDateField(String fieldValue, String fieldName, boolean isFilter) {
        try {
            if (StringUtils.isNotEmpty(fieldValue)) {
                // Supplies "now" for relative expressions such as "now-7d", so the same input
                // yields a different instant at each call.
                LongSupplier supplier = System::currentTimeMillis;
                DateMathParser dateMathParser = DEFAULT_DATE_TIME_FORMATTER.toDateMathParser();
                return dateMathParser.parse(fieldValue, supplier);
            }
        } catch (ElasticsearchParseException e) {
            // Keeps only the text before the first colon of the parser message. The arguments map
            // as {0} value, {1} reason, {2} name and {3} kind, so the output reads like "Facet
            // named price with value 'abc' can not be parsed: ...".
            String message = MessageFormat.format("{3} named {2} with value ''{0}'' can not be parsed: {1}", fieldValue, e.getMessage().split(":")[0],
                    fieldName, isFilter ? "Filter" : "Facet");
            throw new DataFetchingException(message, e);
        }
        // A null or empty value is not an error; it yields null.
        return null;
    }

}
