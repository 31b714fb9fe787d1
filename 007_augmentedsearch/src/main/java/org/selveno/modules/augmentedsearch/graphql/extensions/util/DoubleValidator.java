/*
 * Checks that an optional string parses as a double, and throws a DataFetchingException naming the
 * field and value when it does not. A null or empty value passes without a check.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.util;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * The logic for validating a double inside the fields
 */
public class DoubleValidator {
    private DoubleValidator() {
    }

    public static void validateDoubleValue(String fieldValue, String fieldName) {
        try {
            if (StringUtils.isNotEmpty(fieldValue)) {
                // The parsed number is discarded; only the NumberFormatException matters.
                Double.parseDouble(fieldValue);
            }
        } catch (NumberFormatException e) {
            String message = MessageFormat.format("Field {2} with value ''{0}'' can not be parsed: {1}", fieldValue, e.getMessage(), fieldName);
            throw new DataFetchingException(message, e);
        }
    }

}
