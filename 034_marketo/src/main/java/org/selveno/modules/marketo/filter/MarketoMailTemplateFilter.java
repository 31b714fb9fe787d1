/*
 * Adds head markup to pages whose main resource is an email template node, reusing the script
 * loading, evaluation and head insertion of its parent filter. It binds the site settings, render
 * context, URL generator and a localized page title. It then runs the context script and the
 * toolbar script, in that order, into one buffer that is spliced in before the closing head tag.
 */
package org.selveno.modules.marketo.filter;

import javax.script.Bindings;

import org.selveno.modules.marketo.admin.MarketoSettings;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.utils.i18n.Messages;

public class MarketoMailTemplateFilter extends MunchkinScriptFilter {
    private String toolbarScriptPath;

    @Override
    public String execute(final String previousOut, final RenderContext renderContext, final Resource resource, final RenderChain chain) throws Exception {
        //do nothing except if current node type is emailTemplate
        if (!renderContext.getMainResource().getNode().isNodeType("marnt:emailTemplate")) {
            // The check uses the main resource, not the resource being rendered, so every fragment
            // rendered on a template page passes it.
            return previousOut;
        }

        MarketoSettings settings = marketoSettingsService.getSettings(renderContext.getSite().getSiteKey());
        if (settings == null) {
            return previousOut;
        }

        StringBuilder headScriptsOutput = new StringBuilder();

        Bindings bindings = scriptEngine.createBindings();
        bindings.put("settings", settings);
        bindings.put("renderContext", renderContext);
        bindings.put("url", renderContext.getURLGenerator());
        bindings.put("pageTitle", Messages.get("resources.selveno-marketo", "marnt_emailTemplates", renderContext.getUILocale()));

        performGroovyScript(getScript(contextScriptPath), bindings, headScriptsOutput);        
        // Reuses the bindings of the previous call; its markup lands after the context script's
        // markup in the head.
        performGroovyScript(getScript(toolbarScriptPath), bindings, headScriptsOutput);        

        return getResoveldOut(headScriptsOutput, previousOut);

    }

    /**
     * Setter for toolbarScriptPath property
     * @param toolbarScriptPath scriptpath for toolbar
     */
    public void setToolbarScriptPath(String toolbarScriptPath) {
        this.toolbarScriptPath = toolbarScriptPath;
    }
}
