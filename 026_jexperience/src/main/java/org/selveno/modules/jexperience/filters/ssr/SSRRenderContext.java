/*
 * Collects ids of experiences whose variants were written during one render; the set keeps one
 * entry when an id is marked twice.
 */
package org.selveno.modules.jexperience.filters.ssr;

import java.util.HashSet;
import java.util.Set;

public class SSRRenderContext {

    private final Set<String> displayedExperiences = new HashSet<>();

    public void markExperienceAsDisplayed(String experienceId) {
        this.displayedExperiences.add(experienceId);
    }

    public Set<String> getDisplayedExperiences() {
        return displayedExperiences;
    }
}
