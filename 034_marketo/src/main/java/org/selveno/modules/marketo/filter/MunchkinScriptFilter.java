/*
 * Injects Marketo tracking markup into the head of rendered HTML by running configured scripts
 * through a JSR-223 engine. afterPropertiesSet creates the engine from the configured extension,
 * so the engine utilities must be set first. execute checks the license and the site settings,
 * then builds bindings that include per-form submission tokens and whether a Marketo form node
 * sits below the resource. It evaluates the context script and hands the collected head content to
 * getResoveldOut for insertion. Script sources are cached per path in a map kept for the life of
 * the filter.
 */
package org.selveno.modules.marketo.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.NodeIterator;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.marketo.admin.MarketoSettings;
import org.selveno.modules.marketo.admin.MarketoSettingsService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.render.filter.cache.AggregateCacheFilter;
import org.selveno.taglibs.jcr.node.JCRTagUtils;
import org.selveno.utils.ScriptEngineUtils;
import org.selveno.utils.WebUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class MunchkinScriptFilter extends AbstractFilter implements InitializingBean {
    private static Logger logger = LoggerFactory.getLogger(MunchkinScriptFilter.class);

    protected String scriptExtension = "groovy";
    protected ScriptEngineUtils scriptEngineUtils;
    protected ScriptEngine scriptEngine;
    protected String contextScriptPath;
    @Autowired
    protected MarketoSettingsService marketoSettingsService;

    /**
     * Script text keyed by resource path, filled lazily by getScript and wrapped so that several
     * threads can reach it.
     */
    private Map<String, String> scripts = Collections.synchronizedMap(new HashMap<String, String>());

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // Without a license or saved settings the page passes through untouched.
        if (!marketoSettingsService.isAllowedByLicense(renderContext)){
            return previousOut;
        }
        final MarketoSettings settings = marketoSettingsService.getSettings(renderContext.getSite().getSiteKey());

        //If nothing is saved there are nothing to do more.
        if (settings == null) {
            return previousOut;
        }

        StringBuilder headScriptsOutput = new StringBuilder();

        final Bindings bindings = scriptEngine.createBindings();
        bindings.put("settings", settings);
        bindings.put("renderContext", renderContext);
        bindings.put("formMappingTokens", getFormMappingTokens(settings, renderContext));

        // Check if a Marketo form is embedded below the current resource
        NodeIterator ni = JCRTagUtils.getDescendantNodes(resource.getNode(),"marnt:marketoForm");

        // Only the presence of a descendant form matters; the iterator is not walked any further.
        bindings.put("hasMarketoForm", ni.hasNext());

        performGroovyScript(getScript(contextScriptPath), bindings, headScriptsOutput);

        return getResoveldOut(headScriptsOutput, previousOut);
    }

    /**
     * Splices the scripts in by replacing the single < of the first </head> with a newline, the
     * content, a newline and <. For example, <head></head> plus X gives <head>\nX\n</head>. Cache
     * markup is stripped from the content first. Whenever there is content to insert, the result
     * is trimmed, even if no head element exists or the content is blank. With empty content the
     * input comes back unchanged.
     */
    protected String getResoveldOut(StringBuilder headScriptsOutput, String previousOut) {
        String out = previousOut;
        if (headScriptsOutput.length() > 0) {
            Source source = new Source(out);
            OutputDocument outputDocument = new OutputDocument(source);

            List<Element> headElementList = source.getAllElements("head");

            if (headElementList != null && headElementList.size() > 0) {
                if (headScriptsOutput.length() > 0) {
                    EndTag headEndTag = headElementList.get(0).getEndTag();
                    String headScriptContent = headScriptsOutput.toString();
                    if (StringUtils.isNotBlank(headScriptContent)) {
                        outputDocument.replace(headEndTag.getBegin(), headEndTag.getBegin() + 1,
                                "\n" + AggregateCacheFilter.removeCacheTags(headScriptContent) + "\n<");
                    }
                }
            }

            out = outputDocument.toString().trim();
        }
        return out;
    }

    /**
     * Issues one submission token per form mapping whose basePath equals the main resource path.
     * For {"contact":{"basePath":"/sites/a/home"}} rendered at /sites/a/home, a random UUID is
     * stored in the session map form-tokens. Its entry holds single-submit, POST and an
     * associateLead.do action on that node. The token is exposed as request attribute form-contact
     * and returned under key contact. Mappings that lack basePath or point elsewhere are skipped.
     */
    protected Map<String, String> getFormMappingTokens(MarketoSettings settings, RenderContext renderContext) {
        Map<String, String> tokens = new HashMap<>();

        final String formMappings = settings.getFormMappings();
        if (StringUtils.isEmpty(formMappings)){
            return tokens;
        }

        // Generate tokens
        try {
            JSONObject formMappingsJSON = new JSONObject(formMappings);

            if (formMappingsJSON.length() > 0 ){
                final Iterator<String> keys = formMappingsJSON.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final JSONObject formMapping = formMappingsJSON.getJSONObject(key);

                    if (formMapping == null) {
                        continue;
                    }

                    if (formMapping.has("basePath") && StringUtils.isNotEmpty(formMapping.getString("basePath"))) {
                        final String basePath = formMapping.getString("basePath");
                        if (! renderContext.getMainResource().getNode().getPath().equals(basePath)) {
                            continue;
                        }
                    } else {
                        //skip if we don't have the basePath
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Map<String, List<String>>> toks = (Map<String, Map<String, List<String>>>) renderContext.getRequest().getSession().getAttribute("form-tokens");
                    // Created once per session and then reused, so each render adds its new tokens
                    // to the same map.
                    if (toks == null) {
                        toks = new HashMap<>();
                        renderContext.getRequest().getSession().setAttribute("form-tokens", toks);
                    }
                    String token = UUID.randomUUID().toString();
                    Map<String, List<String>> tokenData = new HashMap<>();
                    tokenData.put("allowsMultipleSubmits", Collections.singletonList("false"));
                    tokenData.put("form-method", Collections.singletonList("POST"));
                    tokenData.put("form-action", Collections.singletonList(renderContext.getRequest().getContextPath() + renderContext.getURLGenerator().buildURL(renderContext.getMainResource().getNode(), null, "associateLead.do")));
                    toks.put(token, tokenData);

                    renderContext.getRequest().setAttribute("form-" + key, token);

                    tokens.put(key, token);
                }
            }
        } catch (JSONException e) {
            // A parse error ends the loop; tokens already generated stay in both the returned map
            // and the session.
            logger.error("Fail to parse form mapping json", e);
        }


        return tokens;
    }

    /**
     * A missing or empty cached entry makes the source be read again from the web resources and
     * stored.
     */
    protected String getScript(final String path)  throws IOException {
        if (StringUtils.isNotEmpty(scripts.get(path))) {
            return scripts.get(path);
        }
        final String scriptSource = WebUtils.getResourceAsString(path);
        scripts.put(path, scriptSource);

        return scriptSource;
    }

    /**
     * Each call puts a fresh htmlHeadContent and out into the shared bindings, so one script's
     * output is never repeated by the next. Only what the script appends to htmlHeadContent is
     * collected; text printed to out stays in a local writer. A null source is skipped.
     */
    protected void performGroovyScript(final String scriptSource, final Bindings bindings, StringBuilder headScriptsOutput) throws ScriptException {
        if (scriptSource != null) {
            ScriptContext scriptContext = new SimpleScriptContext();
            Writer scriptWriter = new StringWriter();
            //Prepare variables
            final StringBuilder htmlHeadContent = new StringBuilder();
            bindings.put("htmlHeadContent", htmlHeadContent);
            scriptContext.setBindings(bindings, ScriptContext.GLOBAL_SCOPE);
            bindings.put("out", new PrintWriter(scriptWriter));
            scriptEngine.eval(scriptSource, scriptContext);

            headScriptsOutput.append(htmlHeadContent.toString());
        }
    }

    public void setScriptExtension(String scriptExtension) {
        this.scriptExtension = scriptExtension;
    }

    public void setScriptEngineUtils(ScriptEngineUtils scriptEngineUtils) {
        this.scriptEngineUtils = scriptEngineUtils;
    }

    public void setContextScriptPath(String contextScriptPath) {
        this.contextScriptPath = contextScriptPath;
    }

    public void setMarketoSettingsService(MarketoSettingsService marketoSettingsService) {
        this.marketoSettingsService = marketoSettingsService;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Needs scriptEngineUtils and scriptExtension to be set already; execute uses this engine
        // without any further check.
        scriptEngine = scriptEngineUtils.scriptEngine(scriptExtension);
    }
}
