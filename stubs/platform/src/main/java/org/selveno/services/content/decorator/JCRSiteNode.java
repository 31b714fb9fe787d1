/* Stand-in of the platform: a site node (/sites/<key>, type jnt:virtualsite). */
package org.selveno.services.content.decorator;

import org.selveno.utils.LanguageCodeConverters;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.sites.SelvenoSite;

public interface JCRSiteNode extends JCRNodeWrapper, SelvenoSite {

    default String getSiteKey() {
        return getName();
    }

    /** The site's languages (j:languages). */
    default Set<String> getLanguages() {
        Set<String> languages = new LinkedHashSet<>();
        try {
            if (hasProperty("j:languages")) {
                for (Value value : getProperty("j:languages").getValues()) {
                    languages.add(value.getString());
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return languages;
    }

    default String getUUID() {
        try {
            return getIdentifier();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host name of the site (j:serverName). */
    default String getServerName() {
        return getPropertyAsString("j:serverName");
    }

    default String getDefaultLanguage() {
        return getPropertyAsString("j:defaultLanguage");
    }

    /** The modules of j:installedModules. */
    @Override
    default List<String> getInstalledModules() {
        String modules = getPropertyAsString("j:installedModules");
        return modules == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(modules.split(" ")));
    }

    /** The installed modules with the modules they depend on; the stand-in's modules depend on none. */
    default List<String> getAllInstalledModules() {
        return getInstalledModules();
    }

    /** The languages of the site (j:languages) less those not active in live (j:inactiveLiveLanguages). */
    default Set<String> getActiveLiveLanguages() {
        List<String> languages = values("j:languages");
        languages.removeAll(values("j:inactiveLiveLanguages"));
        return new LinkedHashSet<>(languages);
    }

    default Set<String> getInstalledModulesWithAllDependencies() {
        return new LinkedHashSet<>(getAllInstalledModules());
    }

    default List<java.util.Locale> getActiveLiveLanguagesAsLocales() {
        List<java.util.Locale> locales = new ArrayList<>();
        getActiveLiveLanguages().forEach(language -> locales.add(java.util.Locale.forLanguageTag(language.replace('_', '-'))));
        return locales;
    }

    private List<String> values(String property) {
        String values = getPropertyAsString(property);
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values.split(" ")));
    }

    @Override
    default String getJCRLocalPath() {
        return getPath();
    }

    default List<Locale> getLanguagesAsLocales() {
        List<Locale> locales = new ArrayList<>();
        for (String language : getLanguages()) {
            locales.add(LanguageCodeConverters.languageCodeToLocale(language));
        }
        return locales;
    }

    /** The home page: the child page marked j:isHomePage, else the child named home. */
    default JCRNodeWrapper getHome() throws RepositoryException {
        for (JCRNodeWrapper child : getNodes()) {
            if (child.hasProperty("j:isHomePage") && child.getProperty("j:isHomePage").getBoolean()) {
                return child;
            }
        }
        return hasNode("home") ? getNode("home") : null;
    }
}
