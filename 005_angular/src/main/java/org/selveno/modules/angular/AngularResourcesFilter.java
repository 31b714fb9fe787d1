/*
 * Adds Moment.js and Angular locale scripts to already rendered output, behind a licence check.
 * setSelvenoModule keeps the module and builds the set of languages that have an ngLocale file, so
 * it must run before execute. execute either swaps the whole output for a localized licence error
 * or passes it to addLocaleScripts. That method appends URL-encoded selveno:resource tags for the
 * UI language and leaves the output unchanged when no tag applies.
 */
package org.selveno.modules.angular;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.security.license.LicenseCheckerService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.utils.i18n.Messages;
import org.springframework.core.io.Resource;

public class AngularResourcesFilter extends AbstractFilter implements SelvenoModuleAware {
    /**
     * Feature key checked by LicenseCheckerService on every execute call.
     */
    private static final String FEATURE = "org.selveno.marketingFactory";
    private SelvenoTemplatesPackage module;
    private Set<String> ngSupportedLocales;

    @Override
    public void setSelvenoModule(SelvenoTemplatesPackage selvenoTemplatesPackage) {
        this.module = selvenoTemplatesPackage;

        // Locale codes are taken from the file names between "_" and "."
        Resource[] resources = module.getResources("javascript/ngLocale");
        ngSupportedLocales = new HashSet<String>();
        for (Resource resource : resources) {
            // For example "angular-locale_de.js" yields "de"; with commons-lang, a name lacking
            // either separator adds null.
            ngSupportedLocales.add(StringUtils.substringBetween(resource.getFilename(), "_", "."));
        }
    }

    @Override
    public String execute(String previousOut, RenderContext renderContext, org.selveno.services.render.Resource resource,
                          RenderChain chain) throws Exception {
        // Without the licence the previous output is dropped and only the message is returned.
        if(!LicenseCheckerService.Stub.isAllowed(FEATURE)) {
            return Messages.get("resources.marketing-factory-core", "wem.license.error", renderContext.getUILocale());
        }
        return addLocaleScripts(previousOut, renderContext);
    }

    /** What the filter does once the licence is granted: the locale tags of the page's language. */
    String addLocaleScripts(String previousOut, RenderContext renderContext) throws Exception {
        final String language = renderContext.getUILocale().getLanguage();
        final String contextPath = renderContext.getRequest().getContextPath();

        // Languages without an ngLocale file get neither the Moment nor the Angular locale tags.
        // This set is filled only in setSelvenoModule, which must run before execute.
        if (ngSupportedLocales.contains(language)) {

            // Moment.js processing
            if (!"en".equals(language) && previousOut.contains("moment.min.js")) {
                // With context path "/app", root "/modules/x" and language "de", this encodes
                // "/app/modules/x/javascript/moment/de.js", so each slash becomes %2F in the path
                // attribute.
                previousOut = previousOut + "<selveno:resource type='javascript' path='" +
                        URLEncoder.encode(new StringBuilder(64).append(contextPath).append(module.getRootFolderPath())
                                .append("/javascript/moment/").append(language).append(".js").toString(), "UTF-8") +
                        "' insert='false' resource='' title='' key=''/>";
                // Builds an inline script that calls moment.locale with the language, sent as an
                // encoded inlinejavascript tag after the Moment locale file tag.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("<script type=\"text/javascript\">\n");
                stringBuilder.append(" moment.locale('");
                stringBuilder.append(language);
                stringBuilder.append("');");
                stringBuilder.append("\n</script>");
                previousOut = previousOut + "<selveno:resource type='inlinejavascript' path='" +
                        URLEncoder.encode(stringBuilder.toString(), "UTF-8") +
                        "' insert='false' resource='' title='' key=''/>";
            }

            // Angular processing
            String angular = URLEncoder.encode(new StringBuilder(64).append(contextPath).append(module.getRootFolderPath())
                    .append("/javascript/angular").toString(), "UTF-8");
            // The search uses the encoded prefix, so it matches only output that already holds the
            // Angular path in encoded form, such as an earlier resource tag.
            if (previousOut.contains(angular)) {
                // Appends the tag for ".../javascript/ngLocale/angular-locale_de.js" when the
                // language is "de".
                previousOut = previousOut + "<selveno:resource type='javascript' path='" +
                        URLEncoder.encode(new StringBuilder(64).append(contextPath).append(module.getRootFolderPath())
                                .append("/javascript/ngLocale/angular-locale_").append(language).append(".js").toString(), "UTF-8") +
                        "' insert='false' resource='' title='' key=''/>";
            }
        }

        // Unsupported languages return the input unchanged.
        return previousOut;
    }
}
