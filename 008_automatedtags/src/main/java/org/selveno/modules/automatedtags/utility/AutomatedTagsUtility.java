package org.selveno.modules.automatedtags.utility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class with the different utilities for the automated tags project.
 *
 */
public final class AutomatedTagsUtility {
    
    private static final Logger logger = LoggerFactory.getLogger(AutomatedTagsUtility.class);
    
    private AutomatedTagsUtility() {
    }
    
    /**
     * Takes a property found in the config that should be an Integer, or falls back a default provided value
     *
     * @param property        the property to check for
     * @param defaultValue    the default value to fall back on
     * @return Integer        the property type converted or the default provided value
     */
    public static Integer getIntegerPropertyByConcatName(String property, Integer defaultValue) {
        if (property == null) {
            return defaultValue;
        } else {
            try {
                // Whitespace is not trimmed, so " 5" falls back, as do "" and an overflowing
                // "3000000000".
                return Integer.parseInt(property);
            } catch (NumberFormatException e) {
                logger.warn(String.format("When calling parse integer on property (fall-back to default) %s", e.getMessage()));
                return defaultValue;
            }
        }
    }
    
    /**
     * Takes a property found in the config that should be a Float, or falls back a default provided value
     *
     * @param property        the property to check for
     * @param defaultValue    the default value to fall back on
     * @return Float          the property type converted or the default provided value
     */
    public static Float getFloatPropertyByConcatName(String property, Float defaultValue) {
        // Float.parseFloat throws NullPointerException on null, which the catch below would not
        // handle, so null is screened here.
        if (property == null) {
            return defaultValue;
        } else {
            try {
                // Whitespace is trimmed and "NaN", "Infinity" or "1.5f" parse; out-of-range input
                // like "1e40" yields Infinity instead of falling back.
                return Float.parseFloat(property);
            } catch (NumberFormatException e) {
                logger.warn(String.format("When calling parse float on property (fall-back to default) %s", e.getMessage()));
                return defaultValue;
            }
        }
    }
    
}
