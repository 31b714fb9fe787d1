/*
 * Injects HTML produced by Groovy scripts into rendered pages when the WEM condition holds and the
 * site has a client-side context server URL. Scripts are found under the configured location in
 * OSGi bundles and kept in a bundle-to-scripts map, which bundle start and stop events update. On
 * each request the filter picks scripts by file name, using two fixed names plus one per site
 * mixin, and re-reads their source. It runs each script with request, site and settings bindings,
 * and splices the collected head and body HTML before the page's closing head and body tags. It
 * also sets the wem-session-id cookie. start() needs the bundle context and scripts location set
 * first.
 */
package org.selveno.modules.jexperience.filters;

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

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;
import javax.servlet.http.Cookie;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.selveno.bin.Selveno;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.modules.jexperience.admin.ProxyServlet;
import org.selveno.modules.jexperience.admin.internal.ContextServerServiceImpl;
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
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a render filter, as an OSGi bundle listener called synchronously with each bundle event,
 * and as a module-aware bean that receives the module used for resource bundles.
 */
public class ContextServerScriptFilter extends AbstractFilter implements BundleContextAware, SynchronousBundleListener, SelvenoModuleAware {
    private static final Logger logger = LoggerFactory.getLogger(ContextServerScriptFilter.class);

    private JExperienceConfigFactory contextServerSettingsService;
    private ProxyServlet proxyServlet;

    private String scriptExtension = "groovy";
    private ScriptEngineUtils scriptEngineUtils;
    private String renderingScriptsLocation;

    private ContextServerServiceImpl contextServerServiceImpl;

    private BundleContext bundleContext;
    /**
     * Synchronized insertion-ordered map, so matched scripts run in the order their bundles were
     * registered; iteration still needs an explicit lock on the map.
     */
    private Map<Bundle, List<ScriptInfo>> bundleScripts = Collections.synchronizedMap(new LinkedHashMap<>());
    private SelvenoTemplatesPackage module = null;

    public ContextServerScriptFilter() {
        // The filter only runs for requests where WemUtils.isWemLoaded returns true.
        addCondition((conditionRenderContext, conditionResource) -> WemUtils.isWemLoaded(conditionRenderContext.getRequest()));
    }

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void setSelvenoModule(SelvenoTemplatesPackage module) {
        this.module = module;
    }

    /**
     * Registers this module's own bundle first, then every active bundle; if the own bundle is
     * active it is scanned again, but the map put replaces its list, so no duplicates. The
     * listener is added after the scan.
     */
    public void start() {
        handleBundleStarted(bundleContext.getBundle());
        for (Bundle bundle : bundleContext.getBundles()) {
            // Bundles with no bundle context are skipped before their state is checked.
            if (bundle.getBundleContext() == null) {
                continue;
            }
            if (bundle.getState() == Bundle.ACTIVE) {
                handleBundleStarted(bundle);
            }
        }
        bundleContext.addBundleListener(this);
    }

    public void stop() {
        // Dropping all cached script lists means a later start() must rescan every bundle.
        bundleScripts.clear();
        bundleContext.removeBundleListener(this);
    }

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // The context class loader is swapped to the loader of WemUtils for the whole render and
        // restored in the finally block, even when a script or parser throws.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(WemUtils.class.getClassLoader());
            String out = previousOut;
            JCRSiteNode siteNode = renderContext.getMainResource().getNode().getResolveSite();

            ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteNode.getSiteKey());
            String contextServerPublicUrl = contextServerSettings.getContextServerClientSideUrl(Selveno.getContextPath(), siteNode.getSiteKey());
            // With an empty client-side URL the page is returned unchanged and no cookie header is
            // written.
            if (StringUtils.isNotEmpty(contextServerPublicUrl)) {

                ExtendedNodeType[] mixins = siteNode.getMixinNodeTypes();
                // Insertion order sets the script order within a bundle, and the set drops
                // duplicate names; a mixin named wemContextServer adds nothing new.
                Set<String> mixingFileNames = new LinkedHashSet<>();
                mixingFileNames.add("wemContextServer.groovy");
                mixingFileNames.add("wemPersonaPanel.groovy");
                if (mixins != null) {
                    for (ExtendedNodeType mixinType : mixins) {
                        mixingFileNames.add(mixinType.getLocalName() + ".groovy");
                    }
                }
                // Source is re-read from each script URL on every request, so a changed file in a
                // running bundle takes effect on the next page.
                Set<ScriptInfo> scriptInfos = getRenderingScriptCodes(mixingFileNames);
                String sessionId = contextServerServiceImpl.getWemSessionId(renderContext.getRequest());
                boolean cookieExist = false;
                // The secure attribute is added to any cookie written below only when the request
                // itself is secure.
                String secure = renderContext.getRequest().isSecure()?"; secure":"";
                Cookie[] cookies = renderContext.getRequest().getCookies();
                if (cookies != null && cookies.length > 0) {
                    for (Cookie cookie : cookies) {
                        if (cookie.getName().equals("wem-session-id")) {
                            cookieExist = true;
                            // A browser-generated cookie that differs from the session ID is
                            // copied into the session as wemSessionId and no header is sent. Any
                            // other differing value is overwritten by a Set-Cookie with the
                            // server's ID. An equal value leaves everything as is.
                            if (cookie.getValue().endsWith("-browser-generated") && !cookie.getValue().equals(sessionId)) {
                                logger.debug("Found wem-session-id with browser generated session ID {}, setting session to this value.", cookie.getValue());
                                renderContext.getRequest().getSession().setAttribute("wemSessionId", cookie.getValue());
                            } else if (!cookie.getValue().equals(sessionId)) {
                                logger.debug("Session id {} found in cookie is not equal to value {} found in session/URL parameters or generated. Changing cookie value !", cookie.getValue(), sessionId);
                                renderContext.getResponse().addHeader("Set-Cookie", "wem-session-id=" + sessionId + "; Path=/; SameSite=Strict" + secure);
                            }
                        }
                    }
                }
                // Every cookie sent by this method uses Path=/ and SameSite=Strict.
                if (!cookieExist) {
                    logger.debug("Couldn't find cookie wem-session-id, creating new one with value {}", sessionId);
                    renderContext.getResponse().addHeader("Set-Cookie", "wem-session-id=" + sessionId + "; Path=/; SameSite=Strict" + secure);
                }
                // Turns the bundle version into a script-facing string, e.g. 3.2.0.SNAPSHOT
                // becomes 3_2_0_SNAPSHOT, then 3_2_0-SNAPSHOT.
                String moduleVersion = StringUtils.replace(bundleContext.getBundle().getVersion().toString(), ".", "_");
                if (StringUtils.endsWith(moduleVersion, "_SNAPSHOT")) {
                    moduleVersion = StringUtils.substringBeforeLast(moduleVersion, "_SNAPSHOT") + "-SNAPSHOT";
                }
                // Example: 1.2.0.dmf3 becomes 1_2_0_dmf3, so the suffix is -dmf plus 3 and the
                // prefix before _dmf is 1_2_0, giving 1_2_0-dmf3.
                if (StringUtils.containsIgnoreCase(moduleVersion, "dmf")) {
                    String suffix = "-dmf" + StringUtils.substringAfter(moduleVersion, "dmf");
                    moduleVersion = StringUtils.substringBeforeLast(moduleVersion, "_dmf") + suffix;
                }
                if (scriptInfos != null && scriptInfos.size() > 0) {
                    StringBuilder headScriptOutputs = new StringBuilder();
                    StringBuilder bodyScriptOutputs = new StringBuilder();
                    Map<String, String> sourceLocalIdentifierMap = new HashMap<>();
                    // Request attributes named distantPublicationMF_<id> become map entries keyed
                    // by <id>, e.g. distantPublicationMF_abc becomes key abc. The map is built
                    // once and shared by all scripts of this request.
                    Enumeration<String> attributeNames = renderContext.getRequest().getAttributeNames();
                    while (attributeNames.hasMoreElements()) {
                        String key = attributeNames.nextElement();
                        if (StringUtils.startsWith(key, "distantPublicationMF_")) {
                            sourceLocalIdentifierMap.put(StringUtils.substring(key, "distantPublicationMF_".length()), (String) renderContext.getRequest().getAttribute(key));
                        }
                    }
                    for (ScriptInfo scriptInfo : scriptInfos) {
                        // Each script gets a fresh engine, context and bindings, so variables set
                        // by one script do not leak into the next.
                        ScriptEngine scriptEngine = scriptEngineUtils.scriptEngine(scriptExtension);
                        ScriptContext scriptContext = new ContextServerScriptContext();
                        Bindings bindings = scriptEngine.createBindings();
                        // SSR events are handed to scripts as a JSON string, and as the literal
                        // "[]" when the request has none.
                        bindings.put("events", renderContext.getRequest().getAttribute("wemSSREvents") != null ? WemUtils.getObjectMapper().writeValueAsString(renderContext.getRequest().getAttribute("wemSSREvents")) : "[]");
                        bindings.put("sourceLocalIdentifierMap", new JSONObject(sourceLocalIdentifierMap));
                        bindings.put("scope", siteNode.getSiteKey());
                        bindings.put("contextServerPublicUrl", contextServerPublicUrl);
                        bindings.put("proxyServletUrl", WemUtils.getProxyServletUrl(renderContext, siteNode, proxyServlet.getProxyServletPath()));
                        bindings.put("timeoutInMilliseconds", contextServerSettings.getTimeoutInMilliseconds());
                        bindings.put("contextServerCookieName", contextServerSettings.getContextServerCookieName());
                        bindings.put("moduleVersion", moduleVersion);
                        bindings.put("activateWem", WemUtils.isWemEnabled(renderContext.getRequest()));
                        String url = resource.getNode().getUrl();
                        // An analytics-path request attribute, when present, replaces the node URL
                        // as the tracked resource URL.
                        if(renderContext.getRequest().getAttribute("analytics-path")!=null){
                            url = (String) renderContext.getRequest().getAttribute("analytics-path");
                        }
                        bindings.put("resourceUrl", url);
                        bindings.put("resource", resource);
                        bindings.put("enableWemActionUrl", renderContext.getResponse().encodeURL(renderContext.getURLGenerator().getBase() + renderContext.getSite().getPath() + ".enableWem.do"));
                        bindings.put("renderContext", renderContext);
                        bindings.put("scriptInfo", scriptInfo);
                        StringBuilder htmlHeadContent = new StringBuilder();
                        bindings.put("htmlHeadContent", htmlHeadContent);
                        StringBuilder htmlBodyContent = new StringBuilder();
                        bindings.put("htmlBodyContent", htmlBodyContent);
                        // resourceBundle is bound only when one is found for the resource locale,
                        // so scripts must handle it being absent.
                        ResourceBundle resourceBundle = ResourceBundles.get(module, resource.getLocale());
                        if (resourceBundle != null) {
                            bindings.put("resourceBundle", resourceBundle);
                        }
                        scriptContext.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
                        // Anything a script prints through out goes to the context's StringWriter
                        // and is only logged at debug level; page HTML must be appended to
                        // htmlHeadContent or htmlBodyContent.
                        bindings.put("out", new PrintWriter(scriptContext.getWriter()));
                        // A script whose source could not be read has null source and is skipped
                        // after its bindings are built.
                        if (scriptInfo.getSourceCode() == null) {
                            continue;
                        }
                        try {
                            scriptEngine.eval(scriptInfo.getSourceCode(), scriptContext);
                            // The cast holds because ContextServerScriptContext lazily creates a
                            // StringWriter and nothing here calls setWriter.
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

                    // The page is parsed from the filter's input and the combined output is
                    // inserted in one pass over the parsed document.
                    Source source = new Source(previousOut);
                    OutputDocument outputDocument = new OutputDocument(source);
                    outputElement(headScriptOutputs, outputDocument, source.getAllElements(HTMLElementName.HEAD));
                    outputElement(bodyScriptOutputs, outputDocument, source.getAllElements(HTMLElementName.BODY));
                    out = outputDocument.toString().trim();
                }
            }
            return out;
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Inserts the content before the first matching element's end tag by replacing that tag's
     * opening '<'. E.g. with </head> at offset 100, the range 100 to 101 becomes a newline, the
     * content, a newline and '<', which yields the content then </head>. Nothing happens with no
     * element, an implicit end tag, or blank content.
     */
    private void outputElement(StringBuilder scriptOutputs, OutputDocument outputDocument, List<Element> elementList) {
        if (elementList != null && elementList.size() > 0 && scriptOutputs.length() > 0) {
            EndTag bodyEndTag = elementList.get(0).getEndTag();
            String bodyScriptContent = scriptOutputs.toString();
            if (bodyEndTag != null && StringUtils.isNotBlank(bodyScriptContent)) {
                // Cache markers in script output are removed through
                // AggregateCacheFilter.removeCacheTags before the content is spliced in.
                outputDocument.replace(bodyEndTag.getBegin(), bodyEndTag.getBegin() + 1, "\n" + AggregateCacheFilter.removeCacheTags(bodyScriptContent) + "\n<");
            }
        }
    }

    /**
     * The returned objects are the ones stored in bundleScripts, so resolving source overwrites
     * the shared sourceCode field of each matched ScriptInfo on every call.
     */
    private Set<ScriptInfo> getRenderingScriptCodes(Set<String> mixinFileNames) throws IOException {
        Set<ScriptInfo> renderingScriptInfos = getMixinScriptInfos(mixinFileNames);
        for (ScriptInfo renderingScriptInfo : renderingScriptInfos) {
            renderingScriptInfo.resolveSourceCode();
        }
        return renderingScriptInfos;
    }

    /**
     * Matches by exact file name across all bundles, so two bundles shipping the same file name
     * each contribute a script.
     */
    private Set<ScriptInfo> getMixinScriptInfos(Set<String> mixinFileNames) {
        Set<ScriptInfo> scriptInfos = new LinkedHashSet<>();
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
     * Non-static inner class, so resolveSourceCode can use the enclosing filter's reader; one
     * instance per script file found in a bundle.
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
            // Orders scripts by the string form of their URLs; both instances must have a URL set.
            return url.toExternalForm().compareTo(o.url.toExternalForm());
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ScriptInfo{");
            sb.append("bundle=").append(bundle);
            sb.append(", url=").append(url);
            // The output holds the full script source once it has been resolved.
            sb.append(", sourceCode='").append(sourceCode).append('\'');
            sb.append(", fileName='").append(fileName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Gives each evaluation its own in-memory writer, created on first use and then kept for this
     * context.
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

    public void setContextServerSettingsService(JExperienceConfigFactory contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setContextServerServiceImpl(ContextServerServiceImpl contextServerServiceImpl) {

        this.contextServerServiceImpl = contextServerServiceImpl;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        // Only STARTED and STOPPED change the map; other bundle events are ignored.
        switch (event.getType()) {
            case BundleEvent.STARTED:
                handleBundleStarted(event.getBundle());
                break;
            case BundleEvent.STOPPED:
                handleBundleStopped(event.getBundle());
                break;
        }
    }


    private void handleBundleStarted(Bundle bundle) {

        // Recursively lists .groovy entries under the configured location. A null result means
        // none were found, and any list the bundle already has stays in place.
        Enumeration scriptEnum = bundle.findEntries(renderingScriptsLocation,
                "*.groovy", true);

        if (scriptEnum == null) {
            return;
        }

        List<ScriptInfo> scriptInfos = new ArrayList<>();

        while (scriptEnum.hasMoreElements()) {

            URL scriptURL = (URL) scriptEnum.nextElement();

            ScriptInfo scriptInfo = new ScriptInfo();

            scriptInfo.setBundle(bundle);
            scriptInfo.setUrl(scriptURL);
            // The name derived from the URL path is the key matched against the requested script
            // names.
            scriptInfo.setFileName(WemUtils.getName(scriptURL.getFile()));

            scriptInfos.add(scriptInfo);
        }

        // Bundles without scripts get no map entry, so lookups skip them entirely.
        if (scriptInfos.size() > 0) {
            bundleScripts.put(bundle, scriptInfos);
        }
    }

    /**
     * Reads the whole file into a string, returns null when opening or reading fails, and always
     * tries to close the stream, logging a failed close without changing the result.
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

        // Removing the entry drops the bundle's scripts from later lookups; a later STARTED event
        // scans the bundle again.
        bundleScripts.remove(bundle);
    }

    public void setProxyServlet(ProxyServlet proxyServlet) {
        this.proxyServlet = proxyServlet;
    }

}
