/*
 * Declares a Bean Validation constraint. Its nested Validator compiles the annotation's regular
 * expression with its flags once, then checks each string value against that compiled pattern.
 */
package org.selveno.modules.jexperience.validators;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.regex.Matcher;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.constraints.Pattern;

/**
 * An interest value must match {@link #regexp()}; {@link #propertyName()} names the JCR property that holds it.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = InterestPattern.Validator.class)
public @interface InterestPattern {

    String regexp();

    Pattern.Flag[] flags() default {};

    String message();

    String propertyName();

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<InterestPattern, String> {

        /**
         * Set by initialize, which the validation provider calls before isValid.
         */
        private java.util.regex.Pattern pattern;

        @Override
        public void initialize(InterestPattern annotation) {
            // Each Pattern.Flag carries a java.util.regex flag bit, so OR-ing them gives the
            // combined flags for compile. With no flags the result is 0.
            int flags = 0;
            for (Pattern.Flag flag : annotation.flags()) {
                flags |= flag.getValue();
            }
            pattern = java.util.regex.Pattern.compile(annotation.regexp(), flags);
        }

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            // Null counts as valid, which leaves null checks to other constraints.
            if (value == null) {
                return true;
            }
            Matcher matcher = pattern.matcher(value);
            // matches requires the whole value to fit the expression, not just a part of it.
            return matcher.matches();
        }
    }
}
