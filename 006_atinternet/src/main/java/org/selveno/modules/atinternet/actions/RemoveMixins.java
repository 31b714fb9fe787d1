/*
 * Undoes the AT Internet marking under the current site. It strips the page mixin from site pages,
 * then strips the area and variant mixins from the same personalization and optimization-test
 * nodes, and their direct children, that ApplyMixins selects. Each pass is saved on its own. The
 * JSON reply has the same shape as ApplyMixins.
 */
package org.selveno.modules.atinternet.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveMixins extends Action {
    private static final Logger logger = LoggerFactory.getLogger(RemoveMixins.class);

    @Override
    public ActionResult doExecute(HttpServletRequest httpServletRequest, RenderContext renderContext,
            Resource resource, JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> map, URLResolver urlResolver)
            throws Exception {

        QueryManager qm = jcrSessionWrapper.getWorkspace().getQueryManager();

        //starting working on pages
        String pageQueryString = "SELECT * FROM [jnt:page] AS page where ISDESCENDANTNODE(page,'"+renderContext.getSite().getPath()+"')";
        Query pagequery = qm.createQuery(pageQueryString, Query.JCR_SQL2);
        NodeIterator pageNi = pagequery.execute().getNodes();
        int pageNumber = 0;

        // No configuration lookup is made, so removal happens whether or not autofill is enabled.
        while (pageNi.hasNext()) {

            JCRNodeWrapper pageNode = (JCRNodeWrapper) pageNi.next();
            // Only pages that actually carry the mixin are changed and counted, so a second run
            // removes nothing and logs zero.
            if (pageNode.isNodeType("atmix:atInternetPage")) {
                pageNode.removeMixin("atmix:atInternetPage");
                pageNumber++;
            }
        }

        HashMap<String, String> value = new HashMap<String, String>(1);

        logger.info("Removed AT internet mixin on "+pageNumber+ " pages");

        // Pages are saved before the area pass, so their mixin removal persists even if that pass
        // fails.
        jcrSessionWrapper.save();

        // This uses the same selection as ApplyMixins, so the nodes visited here are exactly those
        // that action would have marked.
        String areaQueryString =
                "SELECT * FROM [nt:base] as selectedNode WHERE ([jcr:mixinTypes] = 'wemmix:personalizedPage' OR [jcr:mixinTypes] = 'wemmix:optimizationTestPage'" +
                        " OR [jcr:primaryType] = 'wemnt:personalizedContent' OR [jcr:primaryType] = 'wemnt:optimizationTest') " +
                        "AND ISDESCENDANTNODE(selectedNode,'"+renderContext.getSite().getPath()+"')";

        Query areaQuery = qm.createQuery(areaQueryString, Query.JCR_SQL2);
        JSONObject obj = new JSONObject();

        NodeIterator ni  = areaQuery.execute().getNodes();
        int areaNb = 0;
        int variantNb = 0;

        while(ni.hasNext()) {
            JCRNodeWrapper areaNode = (JCRNodeWrapper) ni.nextNode();

            if(areaNode.isNodeType("atmix:atInternetArea")) {
                areaNode.removeMixin("atmix:atInternetArea");
                areaNb++;
            }

            // A personalized or optimization-test page carries both the area and variant mixins,
            // so both are checked on the node itself.
            if(areaNode.isNodeType("wemmix:personalizedPage") || areaNode.isNodeType("wemmix:optimizationTestPage")) {
                if(areaNode.isNodeType("atmix:atInternetVariant")) {
                    areaNode.removeMixin("atmix:atInternetVariant");
                    variantNb++;
                }
            }

            // Children lose the variant mixin whatever their type. The wem:atPageName,
            // wem:atTestLabel and wem:atCreationLabel values are not cleared by this code.
            for(JCRNodeWrapper child : areaNode.getNodes()) {
                if(child.isNodeType("atmix:atInternetVariant")) {
                    child.removeMixin("atmix:atInternetVariant");
                    variantNb++;
                }
            }

        }

        logger.info("Removed AT internet mixin on "+areaNb+ " areas and "+variantNb+" variants");

        jcrSessionWrapper.save();
        value.put("success","true");
        obj.put("result",value);
        // The reply reports success once both saves have completed; any exception propagates
        // instead.
        return new ActionResult(HttpServletResponse.SC_OK,null, obj);
    }
}
