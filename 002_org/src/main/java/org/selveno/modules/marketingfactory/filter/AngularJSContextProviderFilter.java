/*
 * A render filter for nodes that carry the server settings mixin, or the custom edit engine mixin
 * rendered with a "wem-edit-engine-" template. It appends resource tags to the previous output.
 * The first tag is an inline script that fills a global ManagersContext object with string
 * constants such as site data, base URLs, the locale and the REST API base. Then come one script
 * tag per i18n bundle and the condition and action scripts. The module setter scans the module
 * bundle once for those script files, and execute reuses the collected sets on every render. If
 * the license check fails, or settings are missing outside the settings page, execute returns a
 * message instead of the output.
 */
package org.selveno.modules.marketingfactory.filter;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.marketingfactory.admin.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.ContextServerSettingsService;
import org.selveno.security.license.LicenseCheckerService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLGenerator;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.utils.i18n.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides filter for the wemEditEngine resource.
 *
 */
public class AngularJSContextProviderFilter extends AbstractFilter implements SelvenoModuleAware {

    /**
     * The node property whose value, when present, is exposed to the page as wemDefaultRoute.
     */
    public static final String WEM_DEFAULT_ROUTE = "wem:defaultRoute";

    /**
     * The license feature that must be allowed before anything is rendered.
     */
    private static final String FEATURE = "org.selveno.marketingFactory";

    private static Logger logger = LoggerFactory.getLogger(AngularJSContextProviderFilter.class);

    private String jcrRestAPIVersion;

    private SelvenoTemplatesPackage module;

    /**
     * File names found in the bundle's conditions and actions folders. They stay null until the
     * module is set, which execute checks before using them.
     */
    private Set<String> conditionScripts;
    private Set<String> actionScripts;

    /**
     * Maps each i18n bundle base name to the languages that have their own file. It stays empty
     * until the module is set, so no bundle tags are emitted before then.
     */
    private Map<String, Set<String>> resourceBundles = Collections.emptyMap();

    /**
     * Create a new instance and add a condition to execute the filter only if required node types matches the current resource.
     */
    public AngularJSContextProviderFilter() {
        // If a repository error occurs while checking node types, it is logged and the filter is
        // skipped for that resource.
        addCondition(new ExecutionCondition() {
            @Override
            public boolean matches(RenderContext renderContext, Resource resource) {
                try {
                    return resource.getNode().isNodeType("wemmix:serverSettingsMixin") ||
                            (resource.getNode().isNodeType("wemmix:customEditEngine") && StringUtils.isNotEmpty(resource.getTemplate()) && resource.getTemplate().startsWith(
                                    "wem-edit-engine-"));
                } catch (RepositoryException e) {
                    logger.error("Error when execute filter condition", e);
                    return false;
                }
            }
        });
    }

    /**
     * Must run before execute to fill the bundle and script sets. Each folder is scanned without
     * recursion.
     */
    public void setSelvenoModule(SelvenoTemplatesPackage module) {
        this.module = module;

        Enumeration i18nEntries = module.getBundle().findEntries("javascript/i18n", "*", false);
        resourceBundles = new HashMap<String, Set<String>>();
        while (i18nEntries.hasMoreElements()) {
            URL url = (URL) i18nEntries.nextElement();

            // Worked example: "labels-i18n_fr.js" gives the base "labels-i18n" and the language
            // "fr", while "labels-i18n.js" registers the base with no language. A name without
            // "-i18n", such as "x.js", becomes the base "x.js-i18n".
            String rbName = StringUtils.substringAfterLast(url.getFile(), "/");
            String rbBaseName = StringUtils.substringBefore(rbName, "-i18n");
            rbBaseName += "-i18n";

            if (!resourceBundles.containsKey(rbBaseName)) {
                resourceBundles.put(rbBaseName, new HashSet<String>());
            }

            String lang = StringUtils.substringBetween(rbName, "-i18n_", ".js");
            if (lang != null) {
                resourceBundles.get(rbBaseName).add(lang);
            }
        }

        Enumeration conditionScriptEntries = module.getBundle().findEntries("javascript/conditions", "*", false);
        conditionScripts = new HashSet<>();
        while (conditionScriptEntries.hasMoreElements()) {
            URL conditionEntry = (URL) conditionScriptEntries.nextElement();
            conditionScripts.add(StringUtils.substringAfterLast(conditionEntry.getFile(), "/"));
        }

        Enumeration actionScriptEntries = module.getBundle().findEntries("javascript/actions", "*", false);
        actionScripts = new HashSet<>();
        while (actionScriptEntries.hasMoreElements()) {
            URL actionEntry = (URL) actionScriptEntries.nextElement();
            actionScripts.add(StringUtils.substringAfterLast(actionEntry.getFile(), "/"));
        }
    }

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        // The license check comes first, so an unlicensed render returns only the localized error
        // in place of the previous output.
        if (!LicenseCheckerService.Stub.isAllowed(FEATURE)) {
            return Messages.get("resources.marketing-factory-core", "wem.license.error",
                    renderContext.getUILocale());
        }

        Locale locale = renderContext.getUILocale();
        final JCRNodeWrapper node = resource.getNode();
        String contextPath = renderContext.getRequest().getContextPath();
        // Normalizes a null context path to an empty string for building URLs.
        final String context = StringUtils.isNotEmpty(contextPath) ? contextPath : "";

        // we retrieve the server setting
        ContextServerSettings contextServerSettings = ContextServerSettingsService.getInstance().getSettings(
                renderContext.getSite().getSiteKey());

        // we check if we can redirect the user on the server settings
        if ((contextServerSettings == null) && !StringUtils.equals(renderContext.getMainResource().getTemplate(),
                "marketing-00-settings")) {
            return Messages.get("resources.marketing-factory-core", "serverSettings.manageSettings.not.set", locale);
        }

        String currentModule = module.getId();
        StringBuilder wemEditEngineInitScript = new StringBuilder(1100);
        wemEditEngineInitScript.append("<script type=\"text/javascript\">\n");
        // Reuses an existing ManagersContext object on the page instead of replacing it.
        wemEditEngineInitScript.append("var ManagersContext = ManagersContext || {};");

        if (contextServerSettings != null) {
            renderContext.getRequest().setAttribute("settings", contextServerSettings);
            createJavascriptConst("dmfScope", contextServerSettings.getContextServerScope(), wemEditEngineInitScript);
            // The admin URL is the context path, then the proxy servlet path, then "/" and the
            // site key.
            createJavascriptConst("contextServerAdminUrl", renderContext.getRequest().getContextPath() + ContextServerSettingsService.getInstance().getProxyServletPath() + "/" + renderContext.getSite().getSiteKey(), wemEditEngineInitScript);
        }
        URLGenerator urlGenerator = renderContext.getURLGenerator();

        // Falls back to "v1" when no version is configured.
        String restAPIVersion = StringUtils.isNotEmpty(jcrRestAPIVersion) ? jcrRestAPIVersion : "v1";

        createJavascriptConst("cmsContext", context, wemEditEngineInitScript);
        createJavascriptConst("selvenoUILocale", locale, wemEditEngineInitScript);
        createJavascriptConst("basePreview", renderContext.getRequest().getContextPath() + urlGenerator.getBasePreview(), wemEditEngineInitScript);
        createJavascriptConst("baseLive", renderContext.getRequest().getContextPath() + urlGenerator.getBaseLive(), wemEditEngineInitScript);
        createJavascriptConst("baseEdit", renderContext.getRequest().getContextPath() + urlGenerator.getBaseEdit(), wemEditEngineInitScript);
        createJavascriptConst("currentSiteKey", renderContext.getSite().getSiteKey(), wemEditEngineInitScript);
        createJavascriptConst("currentSitePath", renderContext.getSite().getPath(), wemEditEngineInitScript);
        createJavascriptConst("currentSiteHomePagePath", renderContext.getSite().getHome().getPath(), wemEditEngineInitScript);
        createJavascriptConst("currentSiteDefaultLanguage", renderContext.getSite().getDefaultLanguage(), wemEditEngineInitScript);
        createJavascriptConst("currentModuleURL", getModuleURL(context, currentModule, null), wemEditEngineInitScript);
        createJavascriptConst("localTemplatesPath", getModuleURL(context, currentModule, "/javascript/templates"), wemEditEngineInitScript);
        // For example, context "/cms" and version "v1" give "/cms/modules/api/jcr/v1".
        createJavascriptConst("jcrRestAPIBase", getModuleURL(context, "api/jcr/" + restAPIVersion, null), wemEditEngineInitScript);
        createJavascriptConst("jcrRestAPIVersion", restAPIVersion, wemEditEngineInitScript);

        if (contextServerSettings != null) {
            createJavascriptConst("googleAPIKey", contextServerSettings.getGoogleAPIKey(), wemEditEngineInitScript);
        }

        if (node.hasProperty(WEM_DEFAULT_ROUTE)) {
            createJavascriptConst("wemDefaultRoute", node.getPropertyAsString(WEM_DEFAULT_ROUTE), wemEditEngineInitScript);
        }

        // In the browser, every global whose name ends in "i18n", except wemi18n itself, is merged
        // into wemi18n and exposed as i18nLabels. This relies on the bundle scripts defining those
        // globals and on wemi18n already existing.
        wemEditEngineInitScript.append(" for ( var i in window ) { if ((i.indexOf('i18n', i.length-4) !== -1) && i != 'wemi18n' ) { angular.extend(wemi18n, window[i]) }};\n");
        wemEditEngineInitScript.append(" ManagersContext.i18nLabels=wemi18n;");
        wemEditEngineInitScript.append("\n</script>");

        // The whole script is URL-encoded as UTF-8 into the path attribute of an inline resource
        // tag.
        previousOut += "<selveno:resource type='inlinejavascript' path='" +
                URLEncoder.encode(wemEditEngineInitScript.toString(), "UTF-8") + "' insert='false' resource='' title='' key=''/>";

        String language = renderContext.getUILocale().getLanguage();
        // Each bundle uses its language-specific file only if that language was found at scan
        // time. For example, language "de" with only {"fr"} known yields ".../labels-i18n.js".
        for (Map.Entry<String, Set<String>> entry : resourceBundles.entrySet()) {
            StringBuilder bundleUrl = new StringBuilder(64).append(contextPath).append(module.getRootFolderPath()).append("/javascript/i18n/").append(entry.getKey());
            if (entry.getValue().contains(language)) {
                bundleUrl.append('_').append(language);
            }
            bundleUrl.append(".js");

            previousOut += "<selveno:resource type='javascript' path='" + URLEncoder.encode(bundleUrl.toString(), "UTF-8") +"' insert='false' resource='' title='' key=''/>";
        }

        // Condition scripts are added only when the output so far contains "condition.js"; this is
        // a plain substring test.
        if (conditionScripts != null && previousOut.contains("condition.js")) {
            for (String script : conditionScripts) {
                previousOut += "<selveno:resource type='javascript' path='" + getModuleURL(context, currentModule, "/javascript/conditions/" + script) +"' insert='false' resource='' title='' key=''/>";
            }
        }

        // Action scripts follow the same rule, triggered by "actions.js" appearing in the output.
        if(actionScripts != null && previousOut.contains("actions.js")) {
            for (String script : actionScripts) {
                previousOut += "<selveno:resource type='javascript' path='" + getModuleURL(context, currentModule, "/javascript/actions/" + script) +"' insert='false' resource='' title='' key=''/>";
            }
        }

        return previousOut;
    }

    private String getModuleURL(String context, String moduleId, String path) {
        // A null or empty path gives the module root, as in "/cms/modules/" followed by the module
        // id.
        return StringUtils.isNotEmpty(path) ? context + "/modules/" + moduleId + path : context + "/modules/" + moduleId;
    }

    private void createJavascriptConst(String constName, Object value, StringBuilder stringBuilder) {
        // The value passes through String.valueOf, so null becomes "null" and a Locale becomes its
        // toString form, such as "fr_FR". It is then escaped to sit inside a double-quoted
        // JavaScript string.
        stringBuilder.append(" ManagersContext.").append(constName).append("=\"").append(StringEscapeUtils.escapeJavaScript(String.valueOf(value))).append("\";\n");
    }

    /**
     * A null or empty version makes execute use "v1".
     */
    public void setJcrRestAPIVersion(String jcrRestAPIVersion) {
        this.jcrRestAPIVersion = jcrRestAPIVersion;
    }

}
