/*
 * Marks content under the current site for AT Internet tracking: each page lacking the page mixin
 * gets it, then personalization and optimization-test nodes get the area mixin, and those pages
 * plus the direct children of every matched node get the variant mixin. The first configuration
 * node found under the site supplies the autofill flag. When autofill is on, page names and labels
 * are filled from node names. The page pass is saved before the area pass starts, and the reply is
 * JSON whose result map holds success set to true.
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

import org.codehaus.plexus.util.StringUtils;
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

public class ApplyMixins extends Action {
    private static final Logger logger = LoggerFactory.getLogger(ApplyMixins.class);

    @Override
    public ActionResult doExecute(HttpServletRequest httpServletRequest, RenderContext renderContext,
            Resource resource, JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> map, URLResolver urlResolver)
            throws Exception {

        QueryManager qm = jcrSessionWrapper.getWorkspace().getQueryManager();
        // autofill stays false when the site has no configuration node, so no names or labels are
        // written in that case.
        boolean autofill =false;
        JCRNodeWrapper confNode = null;
        String sitePath = renderContext.getSite().getPath();

        //load autofill property
        String confQuery = "SELECT * FROM [atnt:atconfiguration] AS conf where ISDESCENDANTNODE(conf,'"+sitePath+"')";

        Query confquery = qm.createQuery(confQuery, Query.JCR_SQL2);
        NodeIterator confNi = confquery.execute().getNodes();

        // JCR allows getSize to return -1 when the count is unknown, and this branch is then
        // skipped as if no configuration existed. With several configuration nodes only the first
        // one returned is read, and getProperty throws PathNotFoundException if it has no autofill
        // property.
        if (confNi.getSize()>0) {
            confNode = (JCRNodeWrapper) confNi.nextNode();
            autofill = confNode.getProperty("autofill").getBoolean();
        }

        //starting working on pages
        String pageQueryString = "SELECT * FROM [jnt:page] AS page where ISDESCENDANTNODE(page,'"+sitePath+"')";
        Query pagequery = qm.createQuery(pageQueryString, Query.JCR_SQL2);
        NodeIterator pageNi = pagequery.execute().getNodes();
        int pageNumber = 0;

        while (pageNi.hasNext()) {

            JCRNodeWrapper pageNode = (JCRNodeWrapper) pageNi.next();
            // pageNumber counts only pages that newly receive the mixin, not every page visited.
            if (!pageNode.isNodeType("atmix:atInternetPage")) {
                pageNode.addMixin("atmix:atInternetPage");
                pageNumber++;
            }
            // A page name is written only with autofill on and only when wem:atPageName is absent
            // or empty. A page node named home with an empty value gets home, while any non-empty
            // value is kept.
            if( pageNode.hasProperty("wem:atPageName")) {
                if( StringUtils.isEmpty(pageNode.getProperty("wem:atPageName").getString()) && autofill) {
                    pageNode.setProperty("wem:atPageName", pageNode.getName());
                }
            } else {
                if(autofill) {
                    logger.debug("Applying autofill on page "+pageNode.getName());
                    pageNode.setProperty("wem:atPageName", pageNode.getName());
                }
            }
        }

        // Page changes are saved before the area query runs, so they stay persisted even if the
        // area pass throws.
        jcrSessionWrapper.save();

        logger.debug("Added AT internet mixin on "+pageNumber+ " pages");

        // jcr:mixinTypes is multi-valued, so the equality test matches a node when any one of its
        // mixins equals the given name.
        String areaQueryString = "SELECT * FROM [nt:base] AS selectedNode WHERE ([jcr:mixinTypes] = 'wemmix:personalizedPage' OR [jcr:mixinTypes] = 'wemmix:optimizationTestPage'" +
                " OR [jcr:primaryType] = 'wemnt:personalizedContent' OR [jcr:primaryType] = 'wemnt:optimizationTest') AND ISDESCENDANTNODE(selectedNode,'"+renderContext.getSite().getPath()+"')";

        Query areaQuery = qm.createQuery(areaQueryString, Query.JCR_SQL2);
        JSONObject obj = new JSONObject();
        HashMap<String, String> value = new HashMap<String, String>(1);

        NodeIterator ni  = areaQuery.execute().getNodes();

        int areasNb = 0;
        int variantNb = 0;

        while(ni.hasNext()) {
            JCRNodeWrapper areaNode = (JCRNodeWrapper) ni.nextNode();

            // Labels are set only when the mixin is newly added, so areas that are already marked
            // keep their existing wem:atTestLabel even with autofill on.
            if(!areaNode.isNodeType("atmix:atInternetArea")) {
                areaNode.addMixin("atmix:atInternetArea");
                if(autofill)
                    areaNode.setProperty("wem:atTestLabel", areaNode.getName());
                areasNb++;
            }

            // Personalized and optimization-test pages are marked as both area and variant, while
            // content nodes matched by primary type only become areas.
            if(areaNode.isNodeType("wemmix:personalizedPage") || areaNode.isNodeType("wemmix:optimizationTestPage")) {
                if(!areaNode.isNodeType("atmix:atInternetVariant")) {
                    areaNode.addMixin("atmix:atInternetVariant");
                    if(autofill)
                        areaNode.setProperty("wem:atCreationLabel",areaNode.getName());
                    variantNb++;
                }
            }

            // Every direct child of a matched node becomes a variant, whatever its own type.
            // variantNb counts only nodes that are newly marked.
            for(JCRNodeWrapper child : areaNode.getNodes()) {
                if(!child.isNodeType("atmix:atInternetVariant")) {
                    child.addMixin("atmix:atInternetVariant");
                    if(autofill)
                        child.setProperty("wem:atCreationLabel", child.getName());
                    variantNb++;
                }
            }

        }
        jcrSessionWrapper.save();

        logger.debug("Added AT internet mixin on "+areasNb+ " areas and "+variantNb+" variants");

        // Success is reported only when no exception escaped; a failure propagates out of
        // doExecute instead of producing a failure reply.
        value.put("success","true");
        obj.put("result",value);
        return new ActionResult(HttpServletResponse.SC_OK, null, obj);
    }
}
