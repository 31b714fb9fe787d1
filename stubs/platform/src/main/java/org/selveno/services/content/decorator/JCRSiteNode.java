/* Stand-in of the platform: a site node (/sites/<key>, type jnt:virtualsite). */
package org.selveno.services.content.decorator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRSiteNode extends JCRNodeWrapper {

    default String getSiteKey() {
        return getName();
    }

    default String getUUID() {
        try {
            return getIdentifier();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    default String getDefaultLanguage() {
        return getPropertyAsString("j:defaultLanguage");
    }

    /** The languages of the site (j:languages) less those not active in live (j:inactiveLiveLanguages). */
    default List<String> getActiveLiveLanguages() {
        List<String> languages = values("j:languages");
        languages.removeAll(values("j:inactiveLiveLanguages"));
        return languages;
    }

    /** The modules installed on the site (j:installedModules). */
    default List<String> getInstalledModulesWithAllDependencies() {
        return values("j:installedModules");
    }

    private List<String> values(String property) {
        String values = getPropertyAsString(property);
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values.split(" ")));
    }
}
