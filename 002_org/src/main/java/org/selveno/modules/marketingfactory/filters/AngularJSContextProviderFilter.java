/*
 * Injects page context for an Angular-based marketing UI into rendered pages that carry the
 * server-settings mixin or a custom edit-engine template. On start it scans its own module's
 * legacy i18n entries and every active OSGi bundle, then follows bundle start and stop events to
 * keep two shared maps current: script paths per bundle symbolic name, and i18n resource-bundle
 * base paths with the languages found for each. At render time, execute reads those maps together
 * with the request, the site and the context-server settings. It builds an inline script that
 * fills a global ManagersContext object, and it appends resource tags for the i18n, per-site and
 * Angular locale scripts. setSelvenoModule must be called before start, because start reads the
 * module's bundle.
 */
package org.selveno.modules.marketingfactory.filters;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.exceptions.SelvenoException;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.security.license.LicenseCheckerService;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLGenerator;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AngularJSContextProviderFilter extends AbstractFilter implements SelvenoModuleAware, SynchronousBundleListener {
    private static final Logger logger = LoggerFactory.getLogger(AngularJSContextProviderFilter.class);
    private static final String FEATURE = "org.selveno.marketingFactory";
    private static final String WEM_DEFAULT_ROUTE = "wem:defaultRoute";

    private SelvenoTemplateManagerService selvenoTemplateManagerService;
    private ContextServerSettingsService contextServerSettingsService;
    private String  jcrRestAPIVersion;
    private SelvenoTemplatesPackage module;
    /**
     * Keyed by bundle symbolic name; each value holds paths of the form
     * "/modules/<symbolicName><entry path>", without the servlet context path. Only the
     * synchronized addBundle and removeBundle write it, while execute reads it through
     * getScriptsForSite without locking, hence the concurrent map.
     */
    private Map<String, Set<String>> scriptsByBundle = new ConcurrentHashMap<>();
    /**
     * Keys are path prefixes ending in "-i18n"; values are the language codes taken from files
     * named "<base>-i18n_<lang>.js". A file with no language suffix still registers its key, with
     * no language added.
     */
    private Map<String, Set<String>> resourceBundles = new ConcurrentHashMap<>();


    public AngularJSContextProviderFilter () {
        // The condition matches a node with wemmix:serverSettingsMixin, or a node with
        // wemmix:customEditEngine whose template name starts with "wem-edit-engine-". On a
        // repository error it logs and returns false, so the filter is skipped instead of failing
        // the render.
        addCondition(new ExecutionCondition() {
            @Override
            public boolean matches(RenderContext renderContext, Resource resource) {
                try {
                    return (resource.getNode().isNodeType("wemmix:serverSettingsMixin") || (resource.getNode().isNodeType("wemmix:customEditEngine") && StringUtils.isNotEmpty(resource.getTemplate()) && resource.getTemplate().startsWith("wem-edit-engine-")));
                } catch (RepositoryException e) {
                    logger.error("Error when execute filter condition", e);
                    return false;
                }
            }
        });
    }

    /**
     * The listener is registered before the scan, so a bundle that starts in between may be added
     * twice. That is harmless, because addBundle replaces the map entry and language sets ignore
     * duplicates.
     */
    public void start() {
        parseLegacyi18n();
        module.getBundle().getBundleContext().addBundleListener(this);

        Bundle[] bundles = module.getBundle().getBundleContext().getBundles();
        for (Bundle bundle : bundles) {
            // Only ACTIVE bundles are scanned here; bundles that are still starting are picked up
            // later by their STARTED event.
            if (bundle.getState() == Bundle.ACTIVE) {
                addBundle(bundle);
            }
        }

    }

    /**
     * Only the listener is removed; both maps keep their entries.
     */
    public void stop() {
        module.getBundle().getBundleContext().removeBundleListener(this);
    }

    @Override
    public void setSelvenoModule(SelvenoTemplatesPackage selvenoTemplatesPackage) {
        module = selvenoTemplatesPackage;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        // All other event types are ignored.
        if (event.getType() == BundleEvent.STARTED) {
            addBundle(event.getBundle());
        } else if (event.getType() == BundleEvent.STOPPED) {
            removeBundle(event.getBundle());
        }
    }

    private synchronized void addBundle(Bundle bundle) {
        // findEntries returns null when the folder has no entries, so bundles without a
        // javascript/marketing-factory folder leave both maps untouched.
        if (bundle.findEntries("javascript/marketing-factory", "*", false) != null) {
            Set<String> bundleScripts = new HashSet<>();
            bundleScripts.addAll(getScripts(bundle, "javascript/marketing-factory/common/angular/conditions", "condition-*.controller.js"));
            bundleScripts.addAll(getScripts(bundle, "javascript/marketing-factory/common/angular/actions", "action-*.controller.js"));
            bundleScripts.addAll(getScripts(bundle, "javascript/marketing-factory/common/angular/external-components", "*.directive.js"));
            bundleScripts.addAll(getScripts(bundle, "javascript/marketing-factory/common/angular/external-services", "*.service.js"));

            Set<String> i18n = getScripts(bundle, "javascript/marketing-factory/i18n", "*.js");
            for (String script : i18n) {
                // Example: "/modules/foo/javascript/marketing-factory/i18n/foo-i18n_fr.js" gives
                // the key "/modules/foo/javascript/marketing-factory/i18n/foo-i18n" and the
                // language "fr". For "foo-i18n.js", substringBetween returns null, so only the key
                // is registered.
                String rbBaseName = StringUtils.substringBefore(script, "-i18n");
                rbBaseName = rbBaseName + "-i18n";
                if (!resourceBundles.containsKey(rbBaseName)) {
                    resourceBundles.put(rbBaseName, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
                }

                String lang = StringUtils.substringBetween(script, "-i18n_", ".js");
                if (lang != null) {
                    resourceBundles.get(rbBaseName).add(lang);
                }
            }

            // put replaces any earlier script set for the same symbolic name.
            scriptsByBundle.put(bundle.getSymbolicName(), bundleScripts);
        }
    }

    private synchronized void removeBundle(Bundle bundle) {
        // The bundle's entries are read again so that the same keys and languages computed by
        // addBundle can be undone.
        if (bundle.findEntries("javascript/marketing-factory", "*", false) != null) {
            scriptsByBundle.remove(bundle.getSymbolicName());

            Set<String> i18n = getScripts(bundle, "javascript/marketing-factory/i18n", "*.js");
            for (String script : i18n) {
                String rbBaseName = StringUtils.substringBefore(script, "-i18n");
                String lang = StringUtils.substringBetween(script, "-i18n_", ".js");

                rbBaseName = rbBaseName + "-i18n";
                if (resourceBundles.containsKey(rbBaseName)) {
                    resourceBundles.get(rbBaseName).remove(lang);
                    // The base name is dropped once no language is left for it, so execute stops
                    // emitting a tag for it.
                    if (resourceBundles.get(rbBaseName).isEmpty()) {
                        resourceBundles.remove(rbBaseName);
                    }
                }
            }
        }
    }

    /**
     * Runs once from start and reads only this filter's own module. The entries are prefixed with
     * the module's root folder path, for example root "/modules/mf" plus
     * "/javascript/i18n/mf-i18n_de.js". No bundle event ever removes them.
     */
    private void parseLegacyi18n() {
        Enumeration i18nEn = module.getBundle().findEntries("javascript/i18n", "*", false);
        if (i18nEn != null) {
            while (i18nEn.hasMoreElements()) {
                URL url = (URL) i18nEn.nextElement();
                String rbName = module.getRootFolderPath() + url.getFile();
                String rbBaseName = StringUtils.substringBefore(rbName, "-i18n");
                rbBaseName = rbBaseName + "-i18n";
                if (!resourceBundles.containsKey(rbBaseName)) {
                    resourceBundles.put(rbBaseName, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
                }

                String lang = StringUtils.substringBetween(rbName, "-i18n_", ".js");
                if (lang != null) {
                    resourceBundles.get(rbBaseName).add(lang);
                }
            }
        }
    }

    private Set<String> getScripts(Bundle bundle, String path, String pattern) {
        // The false argument limits the search to the given folder, with no recursion into
        // subfolders; a null result yields the shared empty set.
        Enumeration scriptsEn = bundle.findEntries(path, pattern, false);
        if (scriptsEn != null) {
            Set<String> s = new HashSet<>();
            while (scriptsEn.hasMoreElements()) {
                s.add("/modules/" + bundle.getSymbolicName() + ((URL) scriptsEn.nextElement()).getFile());
            }
            return s;
        }
        return Collections.emptySet();
    }

    /**
     * Installed module names are matched against the symbolic-name keys of scriptsByBundle;
     * modules that contributed no scripts add nothing.
     */
    private Set<String> getScriptsForSite(JCRSiteNode siteNode) {
        List<String> installedModules = siteNode.getInstalledModules();
        Set<String> scriptsForSite = new HashSet<>();
        for (String bundleName : installedModules) {
            if (scriptsByBundle.containsKey(bundleName)) {
                scriptsForSite.addAll(scriptsByBundle.get(bundleName));
            }
        }
        return scriptsForSite;
    }



    /**
     * The body in previousOut is passed through unchanged, with resource tags appended to it.
     */
    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        final Locale uiLocale = renderContext.getUILocale();

        final StringBuilder stringBuilder = new StringBuilder(1100);
        stringBuilder.append("<script type=\"text/javascript\">\n");
        // The "|| {}" keeps any ManagersContext object defined by an earlier script, so these
        // assignments add to it.
        stringBuilder.append("var ManagersContext = ManagersContext || {};");
        JCRNodeWrapper node = resource.getNode();

        final String contextPath = renderContext.getRequest().getContextPath();
        final String context = StringUtils.isNotEmpty(contextPath) ? contextPath : "";
        final String currentModule = module.getId();
        final URLGenerator urlGenerator = renderContext.getURLGenerator();

        // Falls back to "v1" when no version was injected.
        String _jcrRestAPIVersion = StringUtils.isNotEmpty(jcrRestAPIVersion) ? jcrRestAPIVersion : "v1";

        // The site comes from the main resource of the request, not from the resource this filter
        // is rendering.
        JCRSiteNode siteNode = renderContext.getMainResource().getNode().getResolveSite();
        // The template menu is built only in edit mode, so editframeMenu is undefined in the
        // browser otherwise.
        if (renderContext.isEditMode()) {
            addMenuLink(siteNode, resource, stringBuilder);
        }

        boolean isAllowedByLicense = LicenseCheckerService.Stub.isAllowed(FEATURE);
        createJavascriptConst("isAllowedByLicense", isAllowedByLicense, stringBuilder);

        createJavascriptConst("cmsContext", context, stringBuilder);
        createJavascriptConst("selvenoUILocale", uiLocale, stringBuilder);
        createJavascriptConst("mainResourceLocale", renderContext.getMainResourceLocale(), stringBuilder);
        createJavascriptConst("basePreview", renderContext.getRequest().getContextPath() + urlGenerator.getBasePreview(), stringBuilder);
        createJavascriptConst("baseLive", renderContext.getRequest().getContextPath() + urlGenerator.getBaseLive(), stringBuilder);
        createJavascriptConst("baseEdit", renderContext.getRequest().getContextPath() + urlGenerator.getBaseEdit(), stringBuilder);
        createJavascriptConst("baseFile", renderContext.getRequest().getContextPath() + urlGenerator.getFiles(), stringBuilder);
        createJavascriptConst("currentSiteKey", siteNode.getSiteKey(), stringBuilder);
        createJavascriptConst("currentSitePath", siteNode.getPath(), stringBuilder);
        createJavascriptConst("currentSiteHomePagePath", siteNode.getHome().getPath(), stringBuilder);
        createJavascriptConst("currentSiteDefaultLanguage", siteNode.getDefaultLanguage(), stringBuilder);
        createJavascriptConst("currentModuleURL", getModuleURL(context, currentModule, null), stringBuilder);
        createJavascriptConst("wemAppPath", getModuleURL(context, currentModule, "/javascript/marketing-factory/common/angular"), stringBuilder);
        createJavascriptConst("jcrRestAPIBase", getModuleURL(context, "api/jcr/" + _jcrRestAPIVersion, null), stringBuilder);
        createJavascriptConst("jcrRestAPIVersion", _jcrRestAPIVersion, stringBuilder);
        // The countries array is written as a raw JSON literal rather than a quoted string, so the
        // browser receives an array.
        stringBuilder.append(" ManagersContext.countries=").append(getCountries(uiLocale).toString()).append(";\n");
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteNode.getSiteKey());
        // The context-server values are written only when the site has settings and the license
        // allows the feature. Otherwise only contextServerSetup=false is emitted, and the other
        // keys stay undefined in the browser.
        if (contextServerSettings != null && isAllowedByLicense) {
            createJavascriptConst("contextServerSetup", true, stringBuilder);
            // The settings are also exposed as the request attribute "settings" for whatever
            // renders later in the same request.
            renderContext.getRequest().setAttribute("settings", contextServerSettings);
            createJavascriptConst("dmfScope", contextServerSettings.getContextServerScope(), stringBuilder);
            createJavascriptConst("proxyServletUrl", WemUtils.getProxyServletUrl(renderContext, siteNode), stringBuilder);
            createJavascriptConst("googleAPIKey", contextServerSettings.getGoogleAPIKey(), stringBuilder);
            createJavascriptConst("contextServerOnline", contextServerSettings.getContextServerStatus().isContextServerOnline(), stringBuilder);
            createJavascriptConst("contextServerStatus", contextServerSettings.getContextServerStatus().getCurrentStatus(), stringBuilder);
            createJavascriptConst("unomiKey", contextServerSettings.getUnomiKey(), stringBuilder);
        } else {
            createJavascriptConst("contextServerSetup", false, stringBuilder);
        }

        if (node.hasProperty(WEM_DEFAULT_ROUTE)) {
            createJavascriptConst("wemDefaultRoute",node.getPropertyAsString(WEM_DEFAULT_ROUTE),stringBuilder);
        }

        // In the browser, every global whose name ends in "i18n", except wemi18n itself, is merged
        // into wemi18n with angular.extend.
        stringBuilder.append(" for ( var i in window ) { if ((i.indexOf('i18n', i.length-4) !== -1) && i != 'wemi18n' ) { angular.extend(wemi18n, window[i]) }};\n");

        stringBuilder.append("\n</script>");

        // The whole script is URL-encoded and placed in the path attribute of an inline-javascript
        // resource tag.
        previousOut += "<selveno:resource type='inlinejavascript' path='" + URLEncoder.encode(stringBuilder.toString(), "UTF-8") + "' " +
                "insert='false' resource='' title='' key=''/>";

        // include resource bundle
        String language = renderContext.getUILocale().getLanguage();
        // Each base name yields one tag: the language-specific file if that language was
        // registered, otherwise the base file. Example: key ".../foo-i18n" with {fr, de} and UI
        // language "fr" gives contextPath + ".../foo-i18n_fr.js"; with "en" it gives
        // ".../foo-i18n.js".
        for (Map.Entry<String, Set<String>> entry : resourceBundles.entrySet()) {
            StringBuilder b = new StringBuilder(64)
                    .append(contextPath)
                    .append(entry.getKey());
            if (entry.getValue().contains(language)) {
                b.append('_').append(language);
            }
            b.append(".js");

            previousOut += "<selveno:resource type='javascript' path='" + URLEncoder.encode(b.toString(), "UTF-8") + "' " +
                    "insert='false' resource='' title='' key=''/>";
        }

        // Per-site scripts are appended only when the output already references common.bundle.js.
        // Unlike the other tags, these paths are not URL-encoded.
        if (previousOut.contains("common.bundle.js")) {
            // Computed per request for the current site.
            Set<String> scripts = getScriptsForSite(siteNode);
            for (String script : scripts) {
                previousOut += "<selveno:resource type='javascript' path='" + context + script + "' " +
                        "insert='false' resource='' title='' key=''/>";
            }
        }
        // The Angular locale file is chosen from the UI language alone, for example
        // "angular-locale_fr.js", and nothing checks that the file exists.
        previousOut += "<selveno:resource type='javascript' path='" + URLEncoder.encode(contextPath + module.getRootFolderPath() + "/javascript/marketing-factory/vendor/ngLocale/angular-locale_" + language + ".js", "UTF-8") + "' " +
                "insert='false' resource='' title='' key=''/>";


        return previousOut;
    }

    private String getModuleURL(String context, String moduleId, String path) {
        // Example: context "/cms", module "mf" and a null path give "/cms/modules/mf"; the path
        // "/js" gives "/cms/modules/mf/js".
        return StringUtils.isNotEmpty(path) ? context + "/modules/" + moduleId + path : context + "/modules/" + moduleId;
    }

    /**
     * Locale arguments such as the UI locale are written as their toString form, for example
     * "en_US".
     */
    private void createJavascriptConst(String constName, Object value, StringBuilder stringBuilder) {
        // The value's toString is written, JavaScript-escaped, between double quotes, so a null
        // value becomes the string "null".
        stringBuilder.append(" ManagersContext.").append(constName).append("=\"").append(StringEscapeUtils.escapeJavaScript(String.valueOf(value))).append("\";\n");
    }

    /**
     * Primitive booleans resolve to this overload and are written unquoted, so the browser gets
     * true or false literals.
     */
    private void createJavascriptConst(String constName, boolean value, StringBuilder stringBuilder) {
        stringBuilder.append(" ManagersContext.").append(constName).append("=").append(value).append(";\n");
    }

    /**
     * All jnt:template nodes named digital-marketing-factory under /modules are queried. A node is
     * kept only if its path begins with "<rootFolderPath>/<version>" of a module installed for the
     * site, for example "/modules/mf/2.0.0". The children of every kept node go into one flat JSON
     * array.
     */
    private void addMenuLink(JCRSiteNode siteNode, Resource resource, StringBuilder stringBuilder) throws RepositoryException, JSONException, SelvenoException {
        List<SelvenoTemplatesPackage> selvenoTemplatesPackageList = selvenoTemplateManagerService.getInstalledModulesForSite(siteNode.getSiteKey(), false, true, false);

        Query query = resource.getNode().getSession().getWorkspace().getQueryManager()
                .createQuery("SELECT * FROM [jnt:template] as templates WHERE isdescendantnode(templates, '/modules') AND templates.[j:nodename] = 'digital-marketing-factory'", "JCR-SQL2");
        NodeIterator nodes = query.execute().getNodes();

        JSONArray menu = new JSONArray();
        while (nodes.hasNext()) {
            JCRNodeWrapper marketingNode = (JCRNodeWrapper) nodes.nextNode();
            for (SelvenoTemplatesPackage selvenoTemplatesPackage : selvenoTemplatesPackageList) {
                // Each kept node is expanded once for every installed package whose prefix its
                // path matches.
                if (StringUtils.startsWith(marketingNode.getPath(), selvenoTemplatesPackage.getRootFolderPath() + "/" + selvenoTemplatesPackage.getVersion().toString())) {
                    getMenuSubItems(marketingNode, menu);
                }
            }
        }

        // Written as a raw JSON array, which is empty when no template node matched.
        stringBuilder.append(" ManagersContext.editframeMenu=")
                .append(menu.toString())
                .append(";\n");

    }

    /**
     * Recurses depth-first. A jnt:contentTemplate child becomes a "link" entry; a jnt:template
     * child becomes a collapsed "header" whose subMenu is built from its own children. The
     * titleKey is added only for jmix:rbTitle nodes that have j:titleKey. A child of any other
     * type still appends an empty object, and the array passed in is filled in place and also
     * returned.
     */
    private JSONArray getMenuSubItems(JCRNodeWrapper currentNode, JSONArray jsonArray) throws RepositoryException, JSONException {
        JCRNodeIteratorWrapper nodes = currentNode.getNodes();
        while (nodes.hasNext()) {
            JSONObject nodeInfo = new JSONObject();
            JCRNodeWrapper childNode = (JCRNodeWrapper) nodes.nextNode();
            if (childNode.isNodeType("jnt:contentTemplate")) {
                nodeInfo.put("name", childNode.getName());
                if (childNode.isNodeType("jmix:rbTitle") && childNode.hasProperty("j:titleKey")) {
                    nodeInfo.put("titleKey", childNode.getPropertyAsString("j:titleKey"));
                }
                nodeInfo.put("displayableName", childNode.getDisplayableName());
                nodeInfo.put("type", "link");
            } else if (childNode.isNodeType("jnt:template")) {
                nodeInfo.put("name", childNode.getName());
                if (childNode.isNodeType("jmix:rbTitle") && childNode.hasProperty("j:titleKey")) {
                    nodeInfo.put("titleKey", childNode.getPropertyAsString("j:titleKey"));
                }
                nodeInfo.put("displayableName", childNode.getDisplayableName());
                nodeInfo.put("type", "header");
                nodeInfo.put("toggle", false);
                JSONArray subMenu = new JSONArray();
                getMenuSubItems(childNode, subMenu);
                nodeInfo.put("subMenu", subMenu);
            }
            jsonArray.put(nodeInfo);
        }
        return jsonArray;
    }

    /**
     * One entry per ISO 3166 code from the JDK. Its name is the country as displayed in the UI
     * locale; the "en" language of the helper Locale does not affect getDisplayCountry.
     */
    private JSONArray getCountries(Locale uiLocale) throws JSONException {
        String[] isoCountries = Locale.getISOCountries();
        JSONArray countries = new JSONArray();
        for (String isoCountry : isoCountries) {
            JSONObject country = new JSONObject();
            country.put("code", isoCountry);
            country.put("name", (new Locale("en", isoCountry)).getDisplayCountry(uiLocale));
            countries.put(country);
        }
        return countries;
    }

    public void setJcrRestAPIVersion(String jcrRestAPIVersion) {
        this.jcrRestAPIVersion = jcrRestAPIVersion;
    }

    public void setContextServerSettingsService(ContextServerSettingsService contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setSelvenoTemplateManagerService(SelvenoTemplateManagerService selvenoTemplateManagerService) {
        this.selvenoTemplateManagerService = selvenoTemplateManagerService;
    }
}
