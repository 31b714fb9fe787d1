/*
 * Has an empty body, so its behaviour is wholly that of OptimizationTest.
 */
package org.selveno.modules.jexperience.api.experiences.impl.handlers;

public class OptimizationTestPageTemplate extends OptimizationTest {
}
