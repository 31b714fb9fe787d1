/*
 * Render filter that, for server-settings nodes and for edit-engine pages, appends
 * selveno:resource tags to the rendered output. These tags carry an inline script that fills the
 * ManagersContext JavaScript object, the i18n files, the Angular scripts contributed by modules,
 * and an Angular locale file. As an OSGi bundle listener it keeps two maps of contributed scripts
 * and i18n bundles up to date as bundles start and stop. These maps are shared between listener
 * threads and render threads, so every access goes through methods or blocks synchronized on this.
 * setSelvenoModule must run before start, and start registers the listener that stop removes.
 */
package org.selveno.modules.jexperience.filters;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.exceptions.SelvenoException;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.modules.jexperience.admin.ProxyServlet;
import org.selveno.modules.jexperience.appcues.AppcuesUtils;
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

/**
 * Angular Filter to initialize the WEM Context needed by Angular Actions/Conditions for WEM
 */
public class AngularJSContextProviderFilter extends AbstractFilter implements SelvenoModuleAware, SynchronousBundleListener {

    private static final Logger logger = LoggerFactory.getLogger(AngularJSContextProviderFilter.class);
    private static final String OLD_FEATURE = "org.selveno.marketingFactory";
    private static final String FEATURE = "org.selveno.jExperience";
    private static final String WEM_DEFAULT_ROUTE = "wem:defaultRoute";

    private SelvenoTemplateManagerService selvenoTemplateManagerService;
    private JExperienceConfigFactory contextServerSettingsService;
    private ProxyServlet proxyServlet;
    private String jcrRestAPIVersion;
    private SelvenoTemplatesPackage module;
    /**
     * Maps a bundle symbolic name to the URLs of its Angular scripts, each of the form
     * /modules/<symbolicName><entry path>. Kept only for bundles that have entries under
     * javascript/jexperience.
     */
    private Map<String, Set<String>> scriptsByBundle = new HashMap<>();
    /**
     * Maps an i18n base name, always ending in -i18n, to the languages that have their own file.
     * An empty set means only the default file without a language suffix exists.
     */
    private Map<String, Set<String>> resourceBundles = new HashMap<>();

    public AngularJSContextProviderFilter() {
        addCondition(new ExecutionCondition() {
            public boolean matches(RenderContext context, Resource resource) {
                try {
                    // Because && binds tighter than ||, the serverSettingsMixin check alone is
                    // enough to run the filter. Otherwise the node must be a custom edit engine or
                    // a page, and its template must start with wem-edit-engine-.
                    return resource.getNode().isNodeType("wemmix:serverSettingsMixin") ||
                            (resource.getNode().isNodeType("wemmix:customEditEngine") || resource.getNode().isNodeType("jnt:page")) &&
                            StringUtils.isNotEmpty(resource.getTemplate()) && resource.getTemplate().startsWith("wem-edit-engine-");
                } catch (RepositoryException e) {
                    // A repository error is logged, and the filter is skipped for this resource
                    // rather than failing the render.
                    logger.error("Error when execute filter condition", e);
                }
                return false;
            }
        });
    }

    /**
     * Requires setSelvenoModule to have been called first. The listener is registered before active
     * bundles are scanned, so a bundle starting during the scan is not missed. Adding it twice is
     * harmless, because entries are keyed by symbolic name and languages are kept in sets.
     */
    public void start() {
        // for backward compatibility we still support the old i18n js structure
        parseLegacyi18n();
        module.getBundle().getBundleContext().addBundleListener(this);
        Bundle[] bundles = module.getBundle().getBundleContext().getBundles();
        for (Bundle bundle : bundles) {
            if (bundle.getState() == Bundle.ACTIVE) {
                addBundle(bundle);
            }
        }
    }

    /**
     * Only stops further updates; scripts and bundles already registered stay in the maps.
     */
    public void stop() {
        module.getBundle().getBundleContext().removeBundleListener(this);
    }

    @Override
    public void setSelvenoModule(final SelvenoTemplatesPackage selvenoTemplatesPackage) {
        module = selvenoTemplatesPackage;
    }

    /**
     * Only STARTED and STOPPED events change the maps. Other event types, such as RESOLVED or
     * UPDATED, are ignored.
     */
    @Override
    public void bundleChanged(BundleEvent event) {
        if (event.getType() == BundleEvent.STARTED) {
            addBundle(event.getBundle());
        } else if (event.getType() == BundleEvent.STOPPED) {
            removeBundle(event.getBundle());
        }
    }

    private synchronized void addBundle(Bundle bundle) {
        // check if the bundle contributes JS scripts
        if (bundle.findEntries("javascript/jexperience","*",false) != null) {

            Set<String> bundleScripts = new HashSet<String>();
            // angular js library files
            bundleScripts.addAll(getScripts(bundle,"javascript/jexperience/common/angular/conditions","condition-*.controller.js"));
            bundleScripts.addAll(getScripts(bundle,"javascript/jexperience/common/angular/actions","action-*.controller.js"));
            bundleScripts.addAll(getScripts(bundle, "javascript/jexperience/common/angular/external-components", "*.directive.js"));
            bundleScripts.addAll(getScripts(bundle, "javascript/jexperience/common/angular/external-services", "*.service.js"));

            // resource bundles
            Set<String> i18n = getScripts(bundle,"javascript/jexperience/i18n","*.js");
            // Example: script /modules/foo/javascript/jexperience/i18n/foo-i18n_fr.js gives base
            // name /modules/foo/javascript/jexperience/i18n/foo-i18n and language fr. For
            // foo-i18n.js the language is null, so only the base name is registered.
            for (String script : i18n) {
                // rb base name is used for accessing the right resource bundle from within the client code
                String rbBaseName = StringUtils.substringBefore(script,"-i18n");
                // substringBefore drops the -i18n suffix and everything after it, so the suffix is
                // added back here to make every file of one bundle share a single key.
                rbBaseName = rbBaseName + "-i18n";
                if (!resourceBundles.containsKey(rbBaseName)) {
                    resourceBundles.put(rbBaseName, new HashSet<String>());
                }
                // lang is used for adding the suffix _lang in the server side code
                String lang = StringUtils.substringBetween(script,"-i18n_",".js");
                if (lang != null) {
                    resourceBundles.get(rbBaseName).add(lang);
                }
            }

            // put replaces any previous entry for this symbolic name, so registering the same
            // bundle twice leaves one set.
            scriptsByBundle.put(bundle.getSymbolicName(),bundleScripts);
        }
    }

    private synchronized void removeBundle(Bundle bundle) {
        // check if the bundle contributes JS scripts
        if (bundle.findEntries("javascript/jexperience","*",false) != null) {
            // remove all scripts in the bundle
            scriptsByBundle.remove(bundle.getSymbolicName());
            // remove all resource bundles in the bundles
            Set<String> i18n = getScripts(bundle,"javascript/jexperience/i18n","*.js");
            for (String script : i18n) {
                String rbBaseName = StringUtils.substringBefore(script,"-i18n");
                String lang = StringUtils.substringBetween(script,"-i18n_",".js");
                rbBaseName = rbBaseName + "-i18n";
                if (resourceBundles.containsKey(rbBaseName)) {
                    // For a default file the language is null, so nothing is removed from the set.
                    // The base name itself goes once its set is empty.
                    resourceBundles.get(rbBaseName).remove(lang);
                    if (resourceBundles.get(rbBaseName).isEmpty()) {
                        resourceBundles.remove(rbBaseName);
                    }
                }
            }
        }
    }

    /**
     * Reads the older layout directly from this module's own bundle under javascript/i18n. Keys
     * are prefixed with the module root folder path instead of /modules/<symbolicName>, and the
     * same base-name and language rules as addBundle apply.
     */
    private synchronized void parseLegacyi18n() {
        Enumeration i18nEn = module.getBundle().findEntries("javascript/i18n","*",false);
        if (i18nEn != null) {
            Enumeration<URL> e = i18nEn;
            while (e.hasMoreElements()) {
                URL url = e.nextElement();
                String rbName = module.getRootFolderPath() + url.getFile();
                String rbBaseName = StringUtils.substringBefore(rbName,"-i18n");
                rbBaseName = rbBaseName + "-i18n";
                if (!resourceBundles.containsKey(rbBaseName)) {
                    resourceBundles.put(rbBaseName, new HashSet<String>());
                }
                // lang is used for adding the suffix _lang in the server side code
                String lang = StringUtils.substringBetween(rbName,"-i18n_",".js");
                if (lang != null) {
                    resourceBundles.get(rbBaseName).add(lang);
                }
            }
        }
    }

    /**
     * Non-recursive search of one folder. URL.getFile gives the entry path inside the bundle,
     * which is prefixed with /modules/<symbolicName>. Returns an immutable empty set when nothing
     * matches, which is fine because callers only iterate over it or add it to other sets.
     */
    private Set<String> getScripts(Bundle bundle, String path, String pattern) {
        Enumeration scriptsEn = bundle.findEntries(path, pattern, false);
        if (scriptsEn != null) {
            Set<String> s = new HashSet<>();
            while(scriptsEn.hasMoreElements()) {
                s.add("/modules/" + bundle.getSymbolicName() + ((URL)scriptsEn.nextElement()).getFile());
            }
            return s;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Union of the scripts of the modules installed on the site. Installed modules that
     * contributed no scripts are skipped, and the result is a new set, so callers never hold the
     * shared map's sets.
     */
    private synchronized Set<String> getScriptsForSite(JCRSiteNode siteNode) {
        List<String> installedModules = siteNode.getInstalledModules();
        Set<String> scriptsForSite = new HashSet<String>();
        for (String bundleName : installedModules) {
            if (scriptsByBundle.containsKey(bundleName)) {
                scriptsForSite.addAll(scriptsByBundle.get(bundleName));
            }
        }
        return scriptsForSite;
    }

    /**
     * Emits, in this order, the inline ManagersContext script, then one i18n file per resource
     * bundle, then module scripts, then the Angular locale file, all as selveno:resource tags
     * appended to the previous output.
     */
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        Locale uiLocale = renderContext.getUILocale();

        // The initial capacity only presizes the buffer; the script grows past it as needed.
        StringBuilder stringBuilder = new StringBuilder(1100);
        stringBuilder.append("<script type=\"text/javascript\">\n");
        stringBuilder.append("var ManagersContext = ManagersContext || {};");

        JCRNodeWrapper node = resource.getNode();
        String contextPath = renderContext.getRequest().getContextPath();
        // isNotEmpty is false for null, so context is the empty string when the request has no
        // context path.
        String context = StringUtils.isNotEmpty(contextPath) ? contextPath : "";

        // Constants
        String currentModule = module.getId();
        URLGenerator urlGenerator = renderContext.getURLGenerator();
        // Falls back to v1 when no REST API version was injected or it is empty.
        String _jcrRestAPIVersion = StringUtils.isNotEmpty(jcrRestAPIVersion) ? jcrRestAPIVersion : "v1";
        // The site is resolved from the main resource, which can differ from the resource this
        // filter is rendering.
        JCRSiteNode siteNode = renderContext.getMainResource().getNode().getResolveSite();


        // The edit-frame menu is built only in edit mode, which is the only time
        // ManagersContext.editframeMenu is set.
        if (renderContext.isEditMode()) {
            addMenuLink(siteNode, resource, stringBuilder);
        }

        // Values of type Object are turned into escaped, quoted JavaScript strings. For example, a
        // UI locale of fr_FR becomes ManagersContext.selvenoUILocale="fr_FR".
        createJavascriptConst("cmsContext", context, stringBuilder);
        createJavascriptConst("selvenoUILocale", uiLocale, stringBuilder);
        createJavascriptConst("mainResourceLocale", renderContext.getMainResourceLocale(), stringBuilder);
        createJavascriptConst("basePreview", renderContext.getRequest().getContextPath() + urlGenerator.getBasePreview(), stringBuilder);
        createJavascriptConst("baseLive", renderContext.getRequest().getContextPath() + urlGenerator.getBaseLive(), stringBuilder);
        createJavascriptConst("baseEdit", renderContext.getRequest().getContextPath() + urlGenerator.getBaseEdit(), stringBuilder);
        createJavascriptConst("baseEditFrame", renderContext.getRequest().getContextPath() + urlGenerator.getBase(), stringBuilder);
        createJavascriptConst("baseFile", renderContext.getRequest().getContextPath() + urlGenerator.getFiles(), stringBuilder);
        createJavascriptConst("currentSiteKey", siteNode.getSiteKey(), stringBuilder);
        createJavascriptConst("currentSitePath", siteNode.getPath(), stringBuilder);
        // isNodeType returns a primitive boolean, so the boolean overload is chosen and the value
        // is written unquoted as true or false.
        createJavascriptConst("isTrackingScriptDisplayed", siteNode.isNodeType("wemmix:externalSite"), stringBuilder);
        createJavascriptConst("currentSiteHomePagePath", siteNode.getHome().getPath(), stringBuilder);
        createJavascriptConst("currentSiteDefaultLanguage", siteNode.getDefaultLanguage(), stringBuilder);
        createJavascriptConst("currentModuleURL", getModuleURL(context, currentModule, null), stringBuilder);
        createJavascriptConst("mainResourcePath", renderContext.getMainResource().getNode().getPath(), stringBuilder);
        createJavascriptConst("wemAppPath", getModuleURL(context, currentModule, "/javascript/jexperience/common/angular"), stringBuilder);
        // getModuleURL is given no path here, so the module id itself carries the API path. With
        // context /ctx and version v1 this yields /ctx/modules/api/jcr/v1.
        createJavascriptConst("jcrRestAPIBase", getModuleURL(context, "api/jcr/" + _jcrRestAPIVersion, null), stringBuilder);
        createJavascriptConst("jcrRestAPIVersion", _jcrRestAPIVersion, stringBuilder);
        // The JSON array is written as a raw JavaScript literal, not as a quoted string.
        stringBuilder.append(" ManagersContext.countries=").append(getCountries(uiLocale).toString()).append(";\n");


        // proxy and jExperience Settings
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteNode.getSiteKey());
        if (contextServerSettings != null) {
            // server settings available
            createJavascriptConst("contextServerSetup", true, stringBuilder);
            // Exposes the settings to later rendering steps of the same request under the
            // attribute name settings.
            renderContext.getRequest().setAttribute("settings", contextServerSettings);
            createJavascriptConst("dmfScope", siteNode.getSiteKey(), stringBuilder);
            createJavascriptConst("proxyServletUrl", WemUtils.getProxyServletUrl(renderContext, siteNode, proxyServlet.getProxyServletPath()), stringBuilder);
            createJavascriptConst("googleAPIKey", contextServerSettings.getGoogleAPIKey(), stringBuilder);
            createJavascriptConst("contextServerOnline", contextServerSettings.getContextServerStatus().isContextServerOnline(), stringBuilder);
            createJavascriptConst("contextServerStatus", contextServerSettings.getContextServerStatus().getCurrentStatus(), stringBuilder);
            createJavascriptConst("unomiKey", contextServerSettings.getUnomiKey(), stringBuilder);
            stringBuilder.append(" ManagersContext.appcuesMapping=").append(AppcuesUtils.getAppcuesMapping(contextServerSettings).toString()).append(";\n");
        } else {
            // still not initialized
            createJavascriptConst("contextServerSetup", false, stringBuilder);
        }

        // add variables for the default preselected route
        if (node.hasProperty(WEM_DEFAULT_ROUTE)) {
            // Read from the resource being rendered, not from the main resource.
            createJavascriptConst("wemDefaultRoute", node.getPropertyAsString(WEM_DEFAULT_ROUTE), stringBuilder);
        }

        //Extract all i18n constant from window
        stringBuilder.append(" for ( var i in window ) { if ((i.indexOf('i18n', i.length-4) !== -1) && i != 'wemi18n' ) { angular.extend(wemi18n, window[i]) }};\n");

        //Close script tag
        stringBuilder.append("\n</script>");
        //Add selveno resources for script optimisation
        previousOut += "<selveno:resource type='inlinejavascript' path='" + URLEncoder.encode(stringBuilder.toString(), "UTF-8") + "' insert='false' resource='' title='' key=''/>";

        //Load the right i18n depending of the current UI Locale
        String language = renderContext.getUILocale().getLanguage();
        // Reads resourceBundles under the same lock that addBundle and removeBundle take, so a
        // bundle starting or stopping cannot change the map during iteration.
        synchronized (this) {
            for (Map.Entry<String, Set<String>> entry : resourceBundles.entrySet()) {
                StringBuilder b = new StringBuilder(64).append(contextPath).append(entry.getKey());
                // Example: with context path /ctx, key /modules/foo/.../foo-i18n and language fr
                // registered, the path is /ctx/modules/foo/.../foo-i18n_fr.js. Without fr in the
                // set it falls back to /ctx/modules/foo/.../foo-i18n.js.
                if (entry.getValue().contains(language)) {
                    b.append('_').append(language);
                }
                b.append(".js");
                previousOut += "<selveno:resource type='javascript' path='" + URLEncoder.encode(b.toString(), "UTF-8") + "' insert='false' resource='' title='' key=''/>";
            }
        }

        //Load the scripts contributed by the modules installed on the site
        if (previousOut.contains("common.bundle.js")) {
            Set<String> scripts = getScriptsForSite(siteNode);
            for (String script : scripts) {
                // The context prefix is prepended, while the path, unlike the other resources, is
                // not URL-encoded.
                previousOut += ("<selveno:resource type='javascript' path='" + context + script + "' insert='false' resource='' title='' key=''/>");
            }
        }

        //Load the ngLocale for angular filters
        previousOut += "<selveno:resource type='javascript' path='" +
                URLEncoder.encode(contextPath + module.getRootFolderPath() + "/javascript/jexperience/vendor/ngLocale/angular-locale_" + language + ".js", "UTF-8") +
                "' insert='false' resource='' title='' key=''/>";

        return previousOut;

    }

    private String getModuleURL(String context, String moduleId, String path) {
        // With context /ctx, module jexperience and path /js, this gives
        // /ctx/modules/jexperience/js. A null or empty path gives /ctx/modules/jexperience.
        return StringUtils.isNotEmpty(path) ? context + "/modules/" + moduleId + path : context + "/modules/" + moduleId;
    }

    private void createJavascriptConst(String constName, Object value, StringBuilder stringBuilder) {
        // String.valueOf turns a null value into the text "null", which is then emitted as a
        // quoted string.
        stringBuilder.append(" ManagersContext.").append(constName).append("=\"").append(StringEscapeUtils.escapeJavaScript(String.valueOf(value))).append("\";\n");
    }

    private void createJavascriptConst(String constName, boolean value, StringBuilder stringBuilder) {
        // Writes the value as an unquoted JavaScript boolean literal.
        stringBuilder.append(" ManagersContext.").append(constName).append("=").append(value).append(";\n");
    }

    private void addMenuLink(JCRSiteNode siteNode, Resource resource, StringBuilder stringBuilder) throws RepositoryException, JSONException, SelvenoException {
        List<SelvenoTemplatesPackage> selvenoTemplatesPackageList = selvenoTemplateManagerService.getInstalledModulesForSite(siteNode.getSiteKey(), false, true, false);

        // Finds every jnt:template named jexperience anywhere under /modules, across all module
        // versions stored there.
        Query query = resource.getNode().getSession().getWorkspace().getQueryManager().createQuery("SELECT * FROM [jnt:template] as templates WHERE isdescendantnode(templates, '/modules') AND templates.[j:nodename] = 'jexperience'", Query.JCR_SQL2);
        NodeIterator nodes = query.execute().getNodes();

        JSONArray menu = new JSONArray();

        while (nodes.hasNext()) {
            JCRNodeWrapper marketingNode = (JCRNodeWrapper) nodes.nextNode();
            for ( SelvenoTemplatesPackage selvenoTemplatesPackage : selvenoTemplatesPackageList) {
                // Keeps only templates whose path lies under the root folder and version of a
                // module installed on the site. A node matching several installed packages would
                // be added once per match.
                if (StringUtils.startsWith(marketingNode.getPath(), selvenoTemplatesPackage.getRootFolderPath() + "/" + selvenoTemplatesPackage.getVersion().toString())) {

                    getMenuSubItems(marketingNode, menu);
                }
            }
        }

        // The menu array is emitted as a raw JSON literal.
        stringBuilder.append(" ManagersContext.editframeMenu=").append(menu.toString()).append(";\n");
    }

    //Todo: Should be injected from elswhere ?
    private JSONArray getMenuSubItems(JCRNodeWrapper currentNode, JSONArray jsonArray) throws RepositoryException, JSONException {
        NodeIterator ni = currentNode.getNodes();
        while (ni.hasNext()) {
            JSONObject nodeInfo = new JSONObject();
            JCRNodeWrapper childNode = (JCRNodeWrapper) ni.nextNode();
            // Content templates become link leaves. The contentTemplate check runs first, so a
            // node that matches both types becomes a link.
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
                // Templates become collapsed headers whose subMenu is filled by recursing into
                // their own children.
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

    //Todo: Should be injected from elswhere ?
    private JSONArray getCountries(Locale uiLocale) throws JSONException {
        String[] isoCountries = Locale.getISOCountries();
        JSONArray countries = new JSONArray();
        for (String isoCountry : isoCountries) {
            JSONObject country = new JSONObject();
            country.put("code", isoCountry);
            country.put("name", new Locale("en", isoCountry).getDisplayCountry(uiLocale));
            countries.put(country);
        }
        return countries;
    }

    /**
     * An empty or null value makes execute fall back to v1.
     */
    public void setJcrRestAPIVersion(String jcrRestAPIVersion) {
        this.jcrRestAPIVersion = jcrRestAPIVersion;
    }

    public void setContextServerSettingsService(JExperienceConfigFactory contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setSelvenoTemplateManagerService(SelvenoTemplateManagerService selvenoTemplateManagerService) {
        this.selvenoTemplateManagerService = selvenoTemplateManagerService;
    }

    public void setProxyServlet(ProxyServlet proxyServlet) {
        this.proxyServlet = proxyServlet;
    }

}
