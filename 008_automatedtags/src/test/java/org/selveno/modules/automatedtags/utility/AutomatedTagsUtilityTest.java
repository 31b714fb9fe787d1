package org.selveno.modules.automatedtags.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The settings that limit the labels fall back to their defaults when they are missing or not numbers. */
class AutomatedTagsUtilityTest {

    @Test
    void maxLabelsFallsBackUnlessAnInteger() {
        assertEquals(7, AutomatedTagsUtility.getIntegerPropertyByConcatName("7", 10));
        assertEquals(10, AutomatedTagsUtility.getIntegerPropertyByConcatName(null, 10));
        assertEquals(10, AutomatedTagsUtility.getIntegerPropertyByConcatName(" 7", 10));
    }

    @Test
    void minConfidenceFallsBackUnlessANumber() {
        assertEquals(80.5f, AutomatedTagsUtility.getFloatPropertyByConcatName(" 80.5", 95f));
        assertEquals(95f, AutomatedTagsUtility.getFloatPropertyByConcatName(null, 95f));
        assertEquals(95f, AutomatedTagsUtility.getFloatPropertyByConcatName("high", 95f));
    }
}
