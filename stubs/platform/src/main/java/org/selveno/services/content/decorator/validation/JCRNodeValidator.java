/* Stand-in of the platform: marks a bean that Bean Validation checks for a node of a mapped type. */
package org.selveno.services.content.decorator.validation;

public interface JCRNodeValidator {
}
