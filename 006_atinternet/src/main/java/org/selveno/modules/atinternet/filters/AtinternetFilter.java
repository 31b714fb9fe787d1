/*
 * Render filter that ties each rendered node to the site's AT Internet configuration, found as the
 * first configuration node under the site. In the default workspace it keeps the rendered node's
 * page, area and variant mixins in line with its content and saves at once. In the live workspace,
 * with tag insertion enabled and a smart tag file containing ATInternet, it runs a script template
 * and places the output before the first closing head tag. It then appends a resource tag for each
 * i18n bundle found when the module was injected. The template is loaded lazily and cached, and
 * script output is captured through a per-render script context.
 */
package org.selveno.modules.atinternet.filters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.commons.lang.StringUtils;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.render.filter.cache.AggregateCacheFilter;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.utils.ScriptEngineUtils;
import org.selveno.utils.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class AtinternetFilter extends AbstractFilter implements InitializingBean,SelvenoModuleAware {

    private static final Logger logger = LoggerFactory.getLogger(AtinternetFilter.class);



    /**
     * Chooses the script engine from the template file extension; it must be injected before
     * execute evaluates a template.
     */
    private ScriptEngineUtils scriptEngineUtils;
    /**
     * Resource path of the script template: its extension picks the engine, and
     * WebUtils.getResourceAsString reads its text.
     */
    private String template;
    /**
     * Cache for the template text; it stays null when the lookup fails, so the lookup is retried
     * on the next call.
     */
    private String resolvedTemplate;
    private SelvenoTemplatesPackage module;
    /**
     * Maps each bundle base name to the languages that have their own file, for example foo-i18n
     * to {fr}. It is empty until setSelvenoModule runs.
     */
    private Map<String, Set<String>> resourceBundles = Collections.emptyMap();



    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        logger.debug("At internet Filter starting");

        renderContext.getMainResource().getNode().getSession();
        renderContext.getMainResource().getNode();
        renderContext.getRequest();

        return null;
    }

    /**
     * Scans the bundle's javascript/i18n folder without recursing. For an entry file
     * foo-i18n_fr.js, the base name becomes foo-i18n and the language fr. A plain foo-i18n.js
     * yields a null language and only registers the key, with an empty language set. A name
     * without -i18n, such as bar.js, is keyed bar.js-i18n, because substringBefore returns the
     * whole string when the separator is absent.
     */
    public void setSelvenoModule(SelvenoTemplatesPackage selvenoTemplatesPackage){
        this.module = selvenoTemplatesPackage;
        Enumeration i18nEn = module.getBundle().findEntries("javascript/i18n", "*", false);
        // The map is replaced rather than merged, so a later injection drops bundles found by an
        // earlier one.
        resourceBundles = new HashMap<>();
        while (i18nEn.hasMoreElements()) {
            URL url = (URL) i18nEn.nextElement();
            String rbName = StringUtils.substringAfterLast(url.getFile(), "/");
            String rbBaseName = StringUtils.substringBefore(rbName, "-i18n");
            rbBaseName = rbBaseName + "-i18n";
            if (!resourceBundles.containsKey(rbBaseName)) {
                resourceBundles.put(rbBaseName, new HashSet<String>());
            }
            String lang = StringUtils.substringBetween(rbName, "-i18n_", ".js");
            if (lang == null) continue;
            resourceBundles.get(rbBaseName).add(lang);
        }
    }

    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        JCRSessionWrapper session = resource.getNode().getSession();
        boolean autofill =false, insertTag = false;
        JCRNodeWrapper confNode = null;
        String sitePath = renderContext.getSite().getPath();

        QueryManager qm = session.getWorkspace().getQueryManager();
        String confQuery = "SELECT * FROM [atnt:atconfiguration] AS conf where ISDESCENDANTNODE(conf,'"+sitePath+"')";

        Query q = qm.createQuery(confQuery, Query.JCR_SQL2);
        NodeIterator ni = q.execute().getNodes();

        // Only the first configuration node is used, and a getSize of -1 (unknown count) is
        // treated as no configuration. Both flags stay false when the node lacks autofill, while
        // inserttag is read only inside this branch and getProperty throws PathNotFoundException
        // if it is absent.
        if (ni.getSize()>0) {
            confNode = (JCRNodeWrapper) ni.nextNode();
            if(confNode.hasProperty("autofill")) {
                autofill = confNode.getProperty("autofill").getBoolean();
                insertTag = confNode.getProperty("inserttag").getBoolean();
            }
        }

        if(confNode !=null) {
            // Mixins are synchronised only while rendering in the default workspace; in the live
            // workspace the filter only inserts the tag.
            if(session.getWorkspace().getName().equals("default")) {
                JCRNodeWrapper pageNode = resource.getNode();

                // A page gains the page mixin as soon as any descendant is an area. The autofilled
                // page name is written only at that moment, so an existing name is never
                // overwritten here.
                NodeIterator areasUnderPage = JCRContentUtils.getDescendantNodes(pageNode, "atmix:atInternetArea");

                if (areasUnderPage.getSize() > 0) {
                    if (!pageNode.isNodeType("atmix:atInternetPage")) {
                        pageNode.addMixin("atmix:atInternetPage");
                        if(autofill)
                            pageNode.setProperty("wem:atPageName",pageNode.getName());
                        session.save();
                    }
                }

                // The rendered node keeps the area and variant mixins only while it is a
                // personalized or optimization-test page; otherwise they are removed. Either
                // branch saves the session on every default-workspace render.
                if (pageNode.isNodeType("wemmix:personalizedPage") || pageNode.isNodeType("wemmix:optimizationTestPage")) {

                    if (!pageNode.isNodeType("atmix:atInternetArea")) {
                        pageNode.addMixin("atmix:atInternetArea");
                    }

                    if (!pageNode.isNodeType("atmix:atInternetVariant")) {
                        pageNode.addMixin("atmix:atInternetVariant");
                    }

                    session.save();
                } else {
                    if (pageNode.isNodeType("atmix:atInternetArea")) {
                        pageNode.removeMixin("atmix:atInternetArea");
                    }

                    if (pageNode.isNodeType("atmix:atInternetVariant")) {
                        pageNode.removeMixin("atmix:atInternetVariant");
                    }

                    session.save();
                }
            }
            // With inserttag off, the method falls through and returns previousOut unchanged, as
            // it also does when no configuration exists.
            if(insertTag) {
                String out = previousOut;
                if (session.getWorkspace().getName().equals("live")) {

                    String scriptUrl = renderContext.getURLGenerator().getContext()
                            + "/modules/at-internet/javascript/atinternet/atinternet.js";
                    // The smart tag path is appended to the files URL prefix. With a context of
                    // /ctx, a files prefix of /files and a node at /sites/s/files/tag.js, the
                    // result is /ctx/files/sites/s/files/tag.js.
                    String fileUrl = renderContext.getURLGenerator().getContext() + renderContext.getURLGenerator().getFiles();
                    Source source = new Source(previousOut);
                    OutputDocument outputDocument = new OutputDocument(source);
                    try {
                        if (confNode.hasProperty("smarttag")) {

                            // smarttag is a reference property; getNode resolves it to the
                            // referenced file node.
                            JCRNodeWrapper smartTagNode = (JCRNodeWrapper) confNode.getProperty("smarttag").getNode();
                            fileUrl += smartTagNode.getPath();

                            if (smartTagNode.hasNode("jcr:content")) {

                                JCRNodeWrapper fileContent = smartTagNode.getNode("jcr:content");
                                if (fileContent.hasProperty("jcr:data")) {
                                    Binary fileData = fileContent.getProperty("jcr:data").getBinary();
                                    String theString;
                                    // dispose runs in finally, so the binary is released even if
                                    // reading the stream throws.
                                    try {
                                        InputStream smartData = fileData.getStream();
                                        theString = getStringFromInputStream(smartData);
                                    } finally {
                                        fileData.dispose();
                                    }
                                    // Line separators are dropped while reading, so the text check
                                    // runs on the file content joined into one line.
                                    if (theString.contains("ATInternet")) {
                                        logger.debug("insert " + fileUrl + " in page");
                                        String script = getResolvedTemplate();
                                        // Without a head element, nothing is inserted, but out is
                                        // still replaced by the trimmed document and the bundle
                                        // tags are still appended.
                                        List<Element> headElementList = source.getAllElements("head");
                                        Iterator iterator = headElementList.iterator();
                                        // only the first head element receives the script
                                        if (iterator.hasNext()) {

                                            Element element = (Element) iterator.next();

                                            EndTag headEndTag = element.getEndTag();
                                            // The engine is picked by the part after the last dot,
                                            // so a template ending in .groovy asks for a groovy
                                            // engine.
                                            final String extension = StringUtils.substringAfterLast(template, ".");
                                            ScriptEngine scriptEngine = scriptEngineUtils.scriptEngine(extension);

                                            // A fresh context per render gives each evaluation its
                                            // own StringWriter, which the cast after eval relies
                                            // on.
                                            ScriptContext scriptContext = new ATInternetScriptContext();

                                            Bindings bindings = scriptEngine.createBindings();

                                            bindings.put("smartTagFileUrl", fileUrl);
                                            bindings.put("scriptUrl", scriptUrl);
                                            bindings.put("jcrContext", renderContext.getURLGenerator().getContext());
                                            bindings.put("jcrWorkspace", "live");
                                            bindings.put("jcrLocale", session.getLocale());
                                            String url = resource.getNode().getUrl();
                                            // A request attribute named analytics-path, when
                                            // present, replaces the node URL as the tracked
                                            // resourceUrl.
                                            if (renderContext.getRequest().getAttribute("analytics-path") != null) {
                                                url = (String) renderContext.getRequest().getAttribute("analytics-path");

                                            }
                                            bindings.put("resourceUrl", url);
                                            bindings.put("resource", resource);
                                            scriptContext.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);

                                            // out wraps the same StringWriter that getWriter
                                            // returns, so anything the template prints through out
                                            // lands in the captured output.
                                            bindings.put("out", new PrintWriter(scriptContext.getWriter()));
                                            scriptEngine.eval(script,scriptContext);

                                            StringWriter writer = (StringWriter) scriptContext.getWriter();

                                            String smartScript = writer.toString();

                                            if (StringUtils.isNotBlank(smartScript)) {
                                                // Only the opening angle bracket of the closing head
                                                // tag is replaced, so the tag itself survives. For
                                                // example, </head> becomes a newline, the script
                                                // with ESI tags removed, a newline and then </head>.
                                                outputDocument.replace(headEndTag.getBegin(), headEndTag.getBegin() + 1, "\n" + AggregateCacheFilter.removeEsiTags(smartScript) + "\n" + "<");

                                            }

                                        }
                                        out = outputDocument.toString().trim();
                                        String contextPath = renderContext.getRequest().getContextPath();
                                        String language = renderContext.getUILocale().getLanguage();
                                        logger.debug("Looping on keys ...");
                                        // For each bundle, the path is context path plus module
                                        // root plus /javascript/i18n/ plus key, adding _ and the
                                        // UI language when that language file exists. For example,
                                        // /ctx/mod/javascript/i18n/foo-i18n_fr.js, else
                                        // foo-i18n.js. The tag is URL-encoded and appended after
                                        // the trimmed document, not inside head.
                                        for (Map.Entry<String, Set<String>> entry : resourceBundles.entrySet()) {
                                            logger.debug(entry.getKey());
                                            StringBuilder b = new StringBuilder(64).append(contextPath).append(module.getRootFolderPath()).append("/javascript/i18n/").append(entry.getKey());
                                            if (entry.getValue().contains(language)) {
                                                b.append('_').append(language);
                                            }
                                            b.append(".js");
                                            out += "<selveno:resource type='javascript' path='" + URLEncoder.encode(b.toString(), "UTF-8") + "' insert='false' resource='' title='' key=''/>";
                                        }
                                    }
                                }
                            }
                        }
                    } catch (RepositoryException e) {
                        // Only RepositoryException is caught here. out keeps its last value, which
                        // is previousOut unless the document had already been rewritten.
                        logger.error("AT internet filter had a repository exception");
                        e.printStackTrace();
                    }
                }
                // Returned even when nothing was inserted, in which case it still equals
                // previousOut.
                return out;
            }
        } else {
            logger.warn("No at internet configuration has been set for this site");
        }

        return previousOut;
    }

    /**
     * The first successful lookup is cached for the filter's lifetime, so template changes are not
     * seen until a new instance is created.
     */
    protected String getResolvedTemplate() throws IOException {
        if (resolvedTemplate == null) {
            resolvedTemplate = WebUtils.getResourceAsString(template);
            if (resolvedTemplate == null) {
                logger.warn("Unable to lookup template at {}", template);
            }
        }
        return resolvedTemplate;
    }

    public void afterPropertiesSet() throws Exception {
    }


    /**
     * Overrides getWriter to create one StringWriter lazily and return it on every call, so the
     * writer given to the template and the one read afterwards are the same object.
     */
    class ATInternetScriptContext extends SimpleScriptContext {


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
     * Reads the whole stream into a string, dropping line separators.
     * @param is the stream to read
     * @return the stream content
     */
    private static String getStringFromInputStream(InputStream is) {

        // InputStreamReader without a charset decodes with the platform default. An IOException is
        // only printed, so the caller gets whatever was read before it. Closing the reader also
        // closes the given stream.
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();

    }

    public void setScriptEngineUtils(ScriptEngineUtils scriptEngineUtils) {
        this.scriptEngineUtils = scriptEngineUtils;
    }

    /**
     * The value must name a resource readable by WebUtils and end in an extension known to
     * scriptEngineUtils, since both are derived from it.
     */
    public void setTemplate(String template) {
        this.template = template;
    }
}
