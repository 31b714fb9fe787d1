/*
 * Holds one experience variant: its identifier, an allocation value that may be null, whether it
 * is the control variant, and the Unomi personalized-content filter tied to it. The constructor
 * sets these fields and the getters read them.
 */
package org.selveno.modules.jexperience.api.experiences.variant;

import org.apache.unomi.api.services.PersonalizationService.PersonalizedContent;

public class Variant {
    String identifier;
    Integer allocation;
    boolean isControlVariant;
    PersonalizedContent filter;
    public Variant(String identifier, Integer allocation, PersonalizedContent filter, boolean isControlVariant) {
        this.identifier = identifier;
        this.allocation = allocation;
        this.isControlVariant = isControlVariant;
        this.filter = filter;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isControlVariant() {
        return isControlVariant;
    }

    public Integer getAllocation() {
        return allocation;
    }

    public PersonalizedContent getFilter() {
        return filter;
    }
}
