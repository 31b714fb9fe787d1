/*
 * Injects script-generated markup into the rendered HTML of sites that have a context server
 * configured. On start and on each bundle start or stop, it indexes the .groovy files found under
 * a configured path in every active bundle, keyed by bundle. For each render not excluded by a
 * JS-injection-disabling mixin, execute does several things in turn. It reads the site's settings
 * and stops unless a public URL is set and the server reports online. It then reconciles the
 * session-id cookie, picks indexed scripts by file name (two core names plus the site's mixins),
 * and runs each one with bindings describing the site, resource and templates. Text the scripts
 * append to head and body buffers is inserted before the closing head and body tags.
 */
package org.selveno.modules.marketingfactory.filters;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;
import javax.servlet.http.Cookie;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.io.FilenameUtils;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.modules.marketingfactory.admin.MFConstants;
import org.selveno.modules.marketingfactory.admin.MarketingFactoryConfigFactory;
import org.selveno.modules.marketingfactory.admin.ProxyServlet;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerServiceImpl;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.render.filter.cache.AggregateCacheFilter;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.utils.ScriptEngineUtils;
import org.selveno.utils.i18n.ResourceBundles;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rendering script handling filter:
 * - Search for all rendering scripts
 * - Execute each rendering script to inject rendering related JS scripts into html head or body section.
 *
 */
public class ContextServerScriptFilter extends AbstractFilter implements BundleContextAware,
        SynchronousBundleListener, SelvenoModuleAware {

    private static final Logger logger = LoggerFactory.getLogger(ContextServerScriptFilter.class);

    /**
     * Supplies per-site settings looked up by site key; when it returns null, execute hands back
     * the markup unchanged.
     */
    private MarketingFactoryConfigFactory contextServerSettingsService;
    /**
     * Only its servlet path is used, to build the proxyServletUrl binding.
     */
    private ProxyServlet proxyServlet;
    /**
     * Name passed to scriptEngineUtils to obtain the engine that evaluates each rendering script;
     * defaults to groovy.
     */
    private String scriptExtension = "groovy";
    private ScriptEngineUtils scriptEngineUtils;
    /**
     * Bundle-relative path that handleBundleStarted searches recursively; it must be set before
     * start() runs.
     */
    private String renderingScriptsLocation;
    /**
     * Gives the session id that the wem-session-id cookie is reconciled against on each render.
     */
    private ContextServerServiceImpl contextServerServiceImpl;
    /**
     * Set by the container before start(); its own bundle is scanned for scripts, and its version
     * feeds the moduleVersion binding.
     */
    private BundleContext bundleContext;

    /**
     * Scripts found per bundle, in the order the bundles were added. The map is synchronized so
     * bundle callbacks and renders can update and read it, but iterating it still needs its lock,
     * which getMixinScriptInfos takes.
     */
    private Map<Bundle, List<ScriptInfo>> bundleScripts = Collections.synchronizedMap(new LinkedHashMap<Bundle, List<ScriptInfo>>());
    /**
     * Used only to look up the resource bundle for the rendered resource's locale.
     */
    private SelvenoTemplatesPackage module = null;

    public ContextServerScriptFilter() {
        // The filter runs only when this inner test is false, that is, when JS injection is not
        // disabled for the node. A repository error is logged and counted as not disabled, so the
        // scripts are still injected.
        addCondition(new NotCondition((renderContext, resource) -> {
                try {
                    return isJSInjectionDisabled(resource.getNode());
                } catch (RepositoryException e) {
                    logger.error("Error when execute filter condition", e);
                    return false;
                }
            }
        ));
    }

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * @see org.selveno.services.templates.SelvenoModuleAware#setSelvenoModule
     * @param module the module this filter belongs to
     */
    @Override
    public void setSelvenoModule(SelvenoTemplatesPackage module) {
        this.module = module;
    }

    /**
     * Must run after setBundleContext and setRenderingScriptsLocation. It scans this module's
     * bundle first, then every bundle already active.
     */
    public void start() {
        handleBundleStarted(bundleContext.getBundle());
        // add all bundles that are already started
        for (Bundle bundle : bundleContext.getBundles()) {
            // getBundleContext returns null for bundles that are not starting, active or stopping,
            // so those are skipped.
            if (bundle.getBundleContext() == null) {
                continue;
            }
            if (bundle.getState() == Bundle.ACTIVE) {
                // A bundle seen twice, such as this module's own, only has its entry replaced,
                // since the map is keyed by bundle.
                handleBundleStarted(bundle);
            }
        }
        // Registered after the initial scan, so later starts and stops keep the map current.
        bundleContext.addBundleListener(this);
    }

    public void stop() {
        // Drops every indexed script and stops listening; later renders then find no scripts to
        // run.
        bundleScripts.clear();
        bundleContext.removeBundleListener(this);
    }


    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain)
            throws Exception {

        // Saves the caller's context class loader so the finally block can restore it on every
        // return or exception.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // While the filter runs, code that relies on the thread context class loader resolves
            // classes through this module's loader.
            Thread.currentThread().setContextClassLoader(WemUtils.class.getClassLoader());

            String out = previousOut;
            // Settings come from the site of the main resource, even when a fragment of the page
            // is being rendered.
            JCRSiteNode siteNode = renderContext.getMainResource().getNode().getResolveSite();
            ContextServerSettings settings = contextServerSettingsService.getSettings(siteNode.getSiteKey());
            // Each of these three early returns leaves the markup untouched and sets neither the
            // request attribute nor any cookie.
            if (settings == null) {
                return out;
            }

            String contextServerPublicUrl = settings.getContextServerPublicUrl();

            if (StringUtils.isBlank(contextServerPublicUrl)) {
                return out;
            }

            if (!settings.getContextServerStatus().isContextServerOnline()) {
                return out;
            }
            // the page is tracked: its server-side experiences are resolved on the context server
            renderContext.getRequest().setAttribute(MFConstants.WEM_ACTIVE, "true");

            if (StringUtils.isNotEmpty(contextServerPublicUrl)) {

                // 1) find the mixins of the site so we can include mixin-based groovy JS script
                ExtendedNodeType[] mixins = siteNode.getMixinNodeTypes();
                // Insertion-ordered set, so duplicates collapse; for example, a mixin with local
                // name promo adds promo.groovy. These names only select scripts; execution order
                // follows bundleScripts.
                Set<String> mixingFileNames = new LinkedHashSet<String>();
                // include the wem core rendering fragments script code
                mixingFileNames.add("wemContextServer.groovy");
                mixingFileNames.add("wemPersonaPanel.groovy");
                if (mixins != null) {
                    for (ExtendedNodeType mixinType : mixins) {
                        mixingFileNames.add(mixinType.getLocalName() + ".groovy");
                    }
                }

                // Reads each matching file from its bundle on every render; a file that cannot be
                // read keeps a null source and is skipped below.
                Set<ScriptInfo> scriptInfos = getRenderingScriptCodes(mixingFileNames);

                String sessionId = contextServerServiceImpl.getWemSessionId(renderContext.getRequest());
                boolean cookieExist = false;
                // A differing browser-generated value (one ending in -browser-generated) is
                // adopted as the session attribute wemSessionId, and the cookie is left as is. Any
                // other differing value is overwritten with sessionId at path /, and an equal
                // value changes nothing.
                Cookie[] cookies = renderContext.getRequest().getCookies();
                if (cookies != null && cookies.length > 0) {
                    for (Cookie cookie : cookies) {
                        if (cookie.getName().equals("wem-session-id")) {
                            cookieExist = true;
                            if (cookie.getValue().endsWith("-browser-generated") && !cookie.getValue().equals(sessionId)) {
                                logger.debug("Found wem-session-id with browser generated session ID {}, setting session to this value.", cookie.getValue());
                                renderContext.getRequest().getSession().setAttribute("wemSessionId", cookie.getValue());
                            } else if (!cookie.getValue().equals(sessionId)) {
                                logger.debug("Session id {} found in cookie is not equal to value {} found in session/URL parameters or generated. Changing cookie value !", cookie.getValue(), sessionId);
                                cookie.setValue(sessionId);
                                cookie.setPath("/");
                                renderContext.getResponse().addCookie(cookie);
                            }
                        }
                    }
                }
                // With no wem-session-id cookie in the request, a new one holding sessionId is
                // added at path /.
                if (!cookieExist) {
                    logger.debug("Couldn't find cookie {}, creating new one with value {}", "wem-session-id", sessionId);
                    Cookie wemSessionIdCookie = new Cookie("wem-session-id", sessionId);
                    wemSessionIdCookie.setPath("/");
                    renderContext.getResponse().addCookie(wemSessionIdCookie);
                }

                // Example: version 2.1.0.SNAPSHOT becomes 2_1_0_SNAPSHOT here, then 2_1_0-SNAPSHOT
                // below.
                String moduleVersion = StringUtils.replace(bundleContext.getBundle().getVersion().toString(), ".", "_");
                // patch to have a clean version name
                if (StringUtils.endsWith(moduleVersion, "_SNAPSHOT")) {
                    moduleVersion = StringUtils.substringBeforeLast(moduleVersion, "_SNAPSHOT") + "-SNAPSHOT";
                }
                // Example: 1_2_0_dmf3 gives the suffix -dmf3 and the prefix 1_2_0, so the result
                // is 1_2_0-dmf3.
                if (StringUtils.containsIgnoreCase(moduleVersion, "dmf")) {
                    String suffix = "-dmf" + StringUtils.substringAfter(moduleVersion, "dmf");
                    moduleVersion = StringUtils.substringBeforeLast(moduleVersion, "_dmf") + suffix;
                }

                // execute loaded scripts
                if (scriptInfos != null && scriptInfos.size() > 0) {
                    StringBuilder headScriptOutputs = new StringBuilder();
                    StringBuilder bodyScriptOutputs = new StringBuilder();

                    // DistantPublicationMFFilter stores request attributes named prefix plus
                    // source identifier, with the local identifier as value. Stripping the prefix
                    // gives scripts a map from source identifier to local identifier.
                    Map<String, String> sourceLocalIdentifierMap = new HashMap<String, String>();

                    Enumeration<String> attributeNames = renderContext.getRequest().getAttributeNames();
                    while(attributeNames.hasMoreElements()){
                        String key =  attributeNames.nextElement();
                        if(StringUtils.startsWith(key, DistantPublicationMFFilter.MODULE_MAP_PREFIX)){
                            sourceLocalIdentifierMap.put(StringUtils.substring(key, DistantPublicationMFFilter.MODULE_MAP_PREFIX.length()),
                                    (String) renderContext.getRequest().getAttribute(key));
                        }
                    }

                    for (ScriptInfo scriptInfo : scriptInfos) {
                        // getScriptSourceCode leaves null when the file could not be read.
                        if (scriptInfo.getSourceCode() == null) {
                            continue;
                        }
                        // create a fresh script engine for each script
                        ScriptEngine scriptEngine = scriptEngineUtils.scriptEngine(scriptExtension);
                        // A new context and bindings per script keep one script's variables and
                        // console output out of the next.
                        ScriptContext scriptContext = new ContextServerScriptContext();
                        Bindings bindings = scriptEngine.createBindings();
                        bindings.put("scope", siteNode.getSiteKey());
                        bindings.put("contextServerPublicUrl", contextServerPublicUrl);
                        bindings.put("sourceLocalIdentifierMap", new JSONObject(sourceLocalIdentifierMap));
                        bindings.put("proxyServletUrl", WemUtils.getProxyServletUrl(renderContext, siteNode, proxyServlet.getProxyServletPath()));
                        bindings.put("timeoutInMilliseconds", settings.getTimeoutInMilliseconds());
                        bindings.put("contextServerCookieName", settings.getContextServerCookieName());
                        bindings.put("moduleVersion", moduleVersion);
                        // The analytics-path request attribute, when present, replaces the node
                        // URL reported to scripts.
                        String url = resource.getNode().getUrl();
                        if (renderContext.getRequest().getAttribute("analytics-path") != null) {
                            url = (String) renderContext.getRequest().getAttribute("analytics-path");
                        }
                        bindings.put("resourceUrl", url);
                        bindings.put("resource", resource);
                        // Any node that is not of type jnt:page counts as a content template here.
                        boolean isContentTemplate = !resource.getNode().isNodeType("jnt:page");
                        JSONArray compatibleContentTemplates = null;
                        JSONArray compatiblePageTemplates = null;
                        JCRNodeWrapper optimizationTestConfigNode = null;
                        // This check is used to determine if we add compatibleContentTemplates or compatiblePageTemplates
                        // to the bindings.
                        // If resource is not a page, compatibleContentTemplates will be added.
                        // If resource is a page that is neither an optimization test page nor a personalization
                        // container, compatiblePageTemplates will be added.
                        if (isContentTemplate) {
                            // resource is a contentTemplate, compatiblePageTemplates will be defined as null
                            optimizationTestConfigNode = WemUtils.getContentTemplateOptimizationTestNode(siteNode, resource);
                            // Non-null only in preview mode with an optimization test node whose
                            // config has variants.
                            compatibleContentTemplates = getCompatibleTemplates(renderContext, optimizationTestConfigNode);
                        } else if (!resource.getNode().isNodeType("wemmix:optimizationTestPage") && !resource.getNode().isNodeType("wemmix:wemPersonalizationContainer")) {
                            // resource is a page (not an optimization test page) compatibleContentTemplates will be defined as null
                            optimizationTestConfigNode = WemUtils.getPageTemplateOptimizationTestNode(siteNode, resource);
                            compatiblePageTemplates = getCompatibleTemplates(renderContext, optimizationTestConfigNode);
                        }
                        // Both arrays stay null for optimization test pages and personalization
                        // containers, since neither branch ran; at most one of them is ever
                        // non-null.
                        bindings.put("compatibleContentTemplates", compatibleContentTemplates);
                        bindings.put("compatiblePageTemplates", compatiblePageTemplates);
                        bindings.put("optimizationTestConfigNode", optimizationTestConfigNode);
                        bindings.put("isContentTemplate", isContentTemplate);
                        bindings.put("renderContext", renderContext);

                        bindings.put("scriptInfo", scriptInfo);

                        // Scripts contribute markup by appending to these two builders; what they
                        // print through out is only logged.
                        StringBuilder htmlHeadContent = new StringBuilder();
                        bindings.put("htmlHeadContent", htmlHeadContent);
                        StringBuilder htmlBodyContent = new StringBuilder();
                        bindings.put("htmlBodyContent", htmlBodyContent);

                        // The resourceBundle binding is left unset when no bundle is found for the
                        // locale.
                        ResourceBundle resourceBundle = ResourceBundles.get(module, resource.getLocale());
                        if (resourceBundle != null) {
                            bindings.put("resourceBundle", resourceBundle);
                        }

                        // The shared values go to global scope; the fresh context keeps its own
                        // engine scope.
                        scriptContext.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);

                        bindings.put("out", new PrintWriter(scriptContext.getWriter()));

                        try {
                            // A ScriptException is logged and the loop moves on. Because the
                            // appends follow eval, a failing script contributes nothing even if it
                            // had filled its builders. Other exceptions end the render, with the
                            // class loader still restored.
                            scriptEngine.eval(scriptInfo.getSourceCode(), scriptContext);

                            // The cast holds because this context's getWriter always hands back a
                            // StringWriter.
                            StringWriter writer = (StringWriter) scriptContext.getWriter();

                            if (logger.isDebugEnabled()) {
                                logger.debug("{} console output=[{}]", scriptInfo.getFileName(), writer);
                            }

                            headScriptOutputs.append(htmlHeadContent.toString());
                            bodyScriptOutputs.append(htmlBodyContent.toString());

                        } catch (ScriptException se) {
                            logger.error("Error executing script {}", scriptInfo.getUrl(), se);
                        }
                    }

                    // The original markup is parsed once, and both insertions use positions in
                    // that source, so they do not shift each other.
                    Source source = new Source(previousOut);
                    OutputDocument outputDocument = new OutputDocument(source);
                    outputElement(headScriptOutputs, outputDocument, source.getAllElements("head"));
                    outputElement(bodyScriptOutputs, outputDocument, source.getAllElements("body"));
                    // The merged result is trimmed of leading and trailing whitespace.
                    out = outputDocument.toString().trim();
                }
            }

            return out;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Inserts scriptOutputs just before the end tag of the first element in elementList by
     * replacing that tag's leading < with a newline, the content stripped of cache tags, a newline
     * and <. For example, </head> becomes a newline, the scripts, a newline and </head>. Nothing
     * happens when there is no element, no end tag, or only blank text.
     */
    private void outputElement(StringBuilder scriptOutputs, OutputDocument outputDocument, List<Element> elementList) {
        if (elementList != null && elementList.size() > 0 && scriptOutputs.length() > 0) {
            EndTag bodyEndTag = elementList.get(0).getEndTag();
            // output the generated content if needed
            String bodyScriptContent = scriptOutputs.toString();
            if (bodyEndTag != null && StringUtils.isNotBlank(bodyScriptContent)) {
                // clear the cache include tags before inserting the content
                outputDocument.replace(bodyEndTag.getBegin(), bodyEndTag.getBegin() + 1, "\n" + AggregateCacheFilter.removeCacheTags(bodyScriptContent) + "\n<");
            }
        }
    }

    /**
     * Returns the same ScriptInfo objects held in bundleScripts, with their source re-read and
     * stored on those shared objects.
     */
    private Set<ScriptInfo> getRenderingScriptCodes(Set<String> mixinFileNames) throws IOException {
        // extract rendering scripts source code based on configured mixin
        Set<ScriptInfo> renderingScriptInfos = getMixinScriptInfos(mixinFileNames);
        for (ScriptInfo renderingScriptInfo : renderingScriptInfos) {
            renderingScriptInfo.resolveSourceCode();
        }
        return renderingScriptInfos;
    }

    /**
     * Matches by bare file name across all bundles, so the same name in several bundles or folders
     * selects every copy.
     */
    private Set<ScriptInfo> getMixinScriptInfos(Set<String> mixinFileNames) {
        Set<ScriptInfo> scriptInfos = new LinkedHashSet<ScriptInfo>();
        synchronized (bundleScripts) {
            for (Map.Entry<Bundle, List<ScriptInfo>> bundleScriptsEntry : bundleScripts.entrySet()) {
                for (ScriptInfo bundleScriptInfo : bundleScriptsEntry.getValue()) {
                    if (mixinFileNames.contains(bundleScriptInfo.getFileName())) {
                        scriptInfos.add(bundleScriptInfo);
                    }
                }
            }
        }

        return scriptInfos;
    }

    public void setScriptEngineUtils(ScriptEngineUtils scriptEngineUtils) {
        this.scriptEngineUtils = scriptEngineUtils;
    }

    public void setRenderingScriptsLocation(String renderingScriptsLocation) {
        this.renderingScriptsLocation = renderingScriptsLocation;
    }

    public void setScriptExtension(String scriptExtension) {
        this.scriptExtension = scriptExtension;
    }

    /**
     * One script file found in a bundle. Equality is object identity, so the per-render set
     * removes only repeats of the same indexed entry; compareTo orders by URL text, but the sets
     * used here keep insertion order.
     */
    public class ScriptInfo implements Comparable<ScriptInfo> {

        private Bundle bundle;
        private URL url;
        private String sourceCode;
        private String fileName;

        public Bundle getBundle() {
            return bundle;
        }

        public void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        public URL getUrl() {
            return url;
        }

        public void setUrl(URL url) {
            this.url = url;
        }

        /**
         * Reads the file at url now; on failure sourceCode becomes null.
         */
        public void resolveSourceCode() {
            sourceCode = getScriptSourceCode(url);
        }

        public String getSourceCode() {
            return sourceCode;
        }

        public void setSourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public int compareTo(ScriptInfo o) {
            // Throws NullPointerException if either url is null.
            return url.toExternalForm().compareTo(o.url.toExternalForm());
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ScriptInfo{");
            sb.append("bundle=").append(bundle);
            sb.append(", url=").append(url);
            // Includes the whole source text, so the result can be long.
            sb.append(", sourceCode='").append(sourceCode).append('\'');
            sb.append(", fileName='").append(fileName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Gives each script a private StringWriter as its output. getWriter creates it on the first
     * call and returns that same instance afterwards, so the PrintWriter bound as out and the cast
     * in execute share it.
     */
    private class ContextServerScriptContext extends SimpleScriptContext {

        private Writer writer = null;

        @Override
        public Writer getWriter() {
            if (writer == null) {
                writer = new StringWriter();
            }

            return writer;
        }
    }

    /**
     * Inject the settings hub.
     *
     * @param contextServerSettingsService the service that we will use to access the Selveno Context Settings
     */
    public void setContextServerSettingsService(MarketingFactoryConfigFactory contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    /**
     * Inject the context server service.
     *
     * @param contextServerServiceImpl the context server service
     */
    public void setContextServerServiceImpl(ContextServerServiceImpl contextServerServiceImpl) {
        this.contextServerServiceImpl = contextServerServiceImpl;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        // As a synchronous listener this is called during the state change; only STARTED indexes
        // and only STOPPED removes a bundle's scripts.
        switch (event.getType()) {
            case BundleEvent.STARTED:
                handleBundleStarted(event.getBundle());
                break;
            case BundleEvent.STOPPED:
                handleBundleStopped(event.getBundle());
                break;
            default:
                // no need to process any other state changes
                break;
        }
    }

    @SuppressWarnings("rawtypes")
    private void handleBundleStarted(Bundle bundle) {
        // findEntries returns null when nothing matches, and the bundle is then left out of the
        // map.
        Enumeration scriptEnum = bundle.findEntries(
                renderingScriptsLocation, "*." + "groovy", true);
        if (scriptEnum == null) {
            return;
        }

        List<ScriptInfo> scriptInfos = new ArrayList<ScriptInfo>();
        while (scriptEnum.hasMoreElements()) {
            URL scriptURL = (URL) scriptEnum.nextElement();

            ScriptInfo scriptInfo = new ScriptInfo();
            scriptInfo.setBundle(bundle);
            scriptInfo.setUrl(scriptURL);
            // Keeps only the last path segment, for example a/b/wemContextServer.groovy gives
            // wemContextServer.groovy, which is what script selection compares.
            scriptInfo.setFileName(FilenameUtils.getName(scriptURL.getFile()));

            scriptInfos.add(scriptInfo);
        }

        // A started bundle with no scripts adds no entry.
        if (scriptInfos.size() > 0) {
            bundleScripts.put(bundle, scriptInfos);
        }
    }

    /**
     * Reads the whole file with the platform default charset. It returns null on an IOException so
     * the caller skips that script, and only logs an error on close.
     */
    private String getScriptSourceCode(URL scriptURL) {
        InputStream scriptInputStream = null;
        try {
            scriptInputStream = scriptURL.openStream();
            return IOUtils.toString(scriptInputStream);
        } catch (IOException ioe) {
            logger.error("Error retrieving contents of script file {}", scriptURL, ioe);
            return null;
        } finally {
            if (scriptInputStream != null) {
                try {
                    scriptInputStream.close();
                } catch (IOException ioe) {
                    logger.error("Error closing stream for script file {}", scriptURL, ioe);
                }
            }
        }
    }

    private void handleBundleStopped(Bundle bundle) {
        // Later renders no longer see this bundle's scripts.
        bundleScripts.remove(bundle);
    }


    /**
     * Get a list of compatible templates from the variants of the optimization test configuration.
     * Return null when not in preview mode, when there is no optimization test node or when it has no variants.
     *
     * @param renderContext               The render context instance
     * @param optimizationTestConfigNode  The optimization test node
     * @return                            A list of template names, or null
     * @throws JSONException              if the optimization test configuration cannot be parsed
     */
    private JSONArray getCompatibleTemplates(RenderContext renderContext, JCRNodeWrapper optimizationTestConfigNode) throws JSONException {
        JSONArray compatibleTemplates = null;

        if (renderContext.isPreviewMode()) {
            if (optimizationTestConfigNode != null) {
                // wem:config must hold a JSON object; a parse failure, or a variant without
                // templateName, throws a JSONException out of execute.
                JSONObject currentJsonConfig = new JSONObject(optimizationTestConfigNode.getPropertyAsString("wem:config"));
                if (currentJsonConfig.has("variants")) {
                    compatibleTemplates = new JSONArray();
                    JSONArray variants = currentJsonConfig.getJSONArray("variants");
                    for (int i = 0; i < variants.length(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        // Each variant becomes an object whose name and value are both its
                        // templateName; for example, [{templateName:t1}] gives
                        // [{name:t1,value:t1}].
                        jsonObject.put("name",variants.getJSONObject(i).get("templateName"));
                        jsonObject.put("value",variants.getJSONObject(i).get("templateName"));
                        compatibleTemplates.put(jsonObject);
                    }
                }
            }
        }
        return compatibleTemplates;
    }

    private boolean isJSInjectionDisabled(JCRNodeWrapper node) throws RepositoryException {
        // if the node is null, we can't know if injection must be disabled for this node
        // so we enable it by default
        if (node == null) {
            return false;
        }
        // A node carrying the disableJSInjection mixin itself is disabled whatever its property
        // holds.
        if (isDisabled(node)) {
            return true;
        } else {
            // Otherwise injection is disabled only when the node found by getParentOfType for that
            // mixin has wem:disableJSInjection equal to all.
            JCRNodeWrapper parentNode = JCRContentUtils.getParentOfType(node, "wemmix:disableJSInjection");
            return parentNode != null
                   && parentNode.hasProperty("wem:disableJSInjection")
                   && StringUtils.equals(parentNode.getProperty("wem:disableJSInjection").getString(), "all");
        }
    }

    private boolean isDisabled(JCRNodeWrapper node) throws RepositoryException {
        return node.isNodeType("wemmix:disableJSInjection");
    }

    public void setProxyServlet(ProxyServlet proxyServlet) {
        this.proxyServlet = proxyServlet;
    }
}
