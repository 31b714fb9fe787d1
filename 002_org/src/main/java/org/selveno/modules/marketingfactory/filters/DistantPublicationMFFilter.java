/*
 * On a distant publication server, records a request attribute mapping source identifier to local
 * identifier for each rendered node under /sites/ whose identifiers differ, and asks for that
 * attribute to be cached with the fragment. ContextServerScriptFilter later gathers these
 * attributes into the map it hands to its scripts.
 */
package org.selveno.modules.marketingfactory.filters;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a distant publication server, stores the local identifier of a rendered node under its source identifier
 * in the request attributes and marks that attribute to be cached.
 */
public class DistantPublicationMFFilter extends AbstractFilter {
    private static final Logger logger = LoggerFactory.getLogger(DistantPublicationMFFilter.class);
    /**
     * Prefix shared with ContextServerScriptFilter, which strips it to recover the source
     * identifier.
     */
    public static final String MODULE_MAP_PREFIX = "distantPublicationMF_";

    public DistantPublicationMFFilter() {
        // Runs only in distant publication server mode and for node paths starting with /sites/.
        addCondition((renderContext, resource) ->
         SettingsBean.getInstance().isDistantPublicationServerMode() && StringUtils.startsWith(resource.getNodePath(),"/sites/"));
    }
    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        JCRNodeWrapper currentNode = resource.getNode();
        // moduleMap is read from the request and must be present when the identifiers differ.
        Map<String, Object> moduleMap = (HashMap<String, Object>) renderContext.getRequest().getAttribute("moduleMap");
        String sourceIdentifier = WemUtils.resolveIdentifier(currentNode);
        String localIdentifier = currentNode.getIdentifier();
        // Nodes whose identifiers match need no mapping.
        if(!StringUtils.equals(sourceIdentifier, localIdentifier)) {
            String key= MODULE_MAP_PREFIX + sourceIdentifier;
            renderContext.getRequest().setAttribute(key, localIdentifier);
            // Replaces any earlier requestAttributesToCache value with a list holding only this
            // key.
            moduleMap.put("requestAttributesToCache", Collections.singletonList(key));
            logger.info("add " + sourceIdentifier + " into module map " + moduleMap);
        }
        // The markup itself is passed on unchanged through the parent's execute.
        return super.execute(previousOut, renderContext, resource, chain);
    }
}
