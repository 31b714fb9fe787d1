/*
 * Adds and overrides nothing, so it behaves exactly like its parent, Personalization.
 */
package org.selveno.modules.jexperience.api.experiences.impl.handlers;

public class PersonalizationContent extends Personalization {
}
