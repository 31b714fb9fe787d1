/*
 * Checks a content node's multi-valued "wem:interests" property against a fixed pattern.
 * getInterests reads each value into its own Interest bean, and the @Valid on that getter lets a
 * bean validator cascade into every element and apply the field's constraint. If the property
 * cannot be read, the error is logged and the list built so far is returned, which may be empty.
 */
package org.selveno.modules.jexperience.validators;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.decorator.validation.JCRNodeValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterestNodeValidator implements JCRNodeValidator {

    private static transient Logger logger = LoggerFactory.getLogger(InterestNodeValidator.class);

    private JCRNodeWrapper node;    // the node to validate

    public InterestNodeValidator(JCRNodeWrapper node) {
        this.node = node;
    }

    @Valid
    public List<Interest> getInterests() {

        List<Interest> interests = new ArrayList<>();

        try {
            // Under JCR, getValues throws ValueFormatException, a RepositoryException, when the
            // property is single-valued, so that case lands in the catch below.
            JCRValueWrapper[] values = node.getProperty("wem:interests").getValues();
            for (Value value : values) {
                Interest interest = new Interest();
                interest.setInterest(value.getString());
                interests.add(interest);
            }
        } catch (RepositoryException e) {
            logger.error("Error retrieving property of node: " + node.getPath(), e);
        }

        return interests;

    }

    /**
     * Wraps a single interest value so that it can be validated
     */
    private static class Interest {

        /**
         * Each value must be a name, a colon and digits: "Sports:10" passes because the flag
         * ignores case, while "sports" or "sports:ten" fails.
         */
        @InterestPattern(
            regexp = "^[a-z0-9_\\s-]+:[0-9]+$",
            flags = {Pattern.Flag.CASE_INSENSITIVE},
            message = "{wem.interestNodeValidator.error.message}",
            propertyName = "wem:interests"
        )
        private String interest;

        public Interest() {}

        public String getInterest() {
            return interest;
        }

        public void setInterest(String interest) {
            this.interest = interest;
        }

    }

}
