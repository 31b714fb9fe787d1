/*
 * Creates or updates one consent type from a JSON request body under the resource node's
 * "consentTypes" child, which is added first if it is missing. The body's identifier becomes the
 * child node name. Its activated flag, per-language titles and per-language descriptions are
 * written to that node and its per-locale translation nodes. The session is then saved and an
 * empty JSON object is returned.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.LanguageCodeConverters;
import org.json.JSONObject;

public class CreateOrUpdateConsentType extends Action {
    
    /**
     * Answers 200 with an empty JSON object after saving, or 400 without touching any consent type
     * when the identifier is not a usable single node name.
     */
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper node = resource.getNode();
        JCRNodeWrapper consentTypesNode = null;
        // The container is checked out before being added, so the first request on a node without
        // consent types still works; later requests reuse the existing child.
        if (!node.hasNode("consentTypes")) {
            session.checkout(node);
            consentTypesNode = node.addNode("consentTypes", "wemnt:consentTypes");
        } else {
            consentTypesNode = node.getNode("consentTypes");
        }
        
        // The whole request body is read as text and parsed as one JSON object; a malformed body
        // or a missing identifier makes org.json throw, ending the action with an exception rather
        // than a 400.
        String bodyString = IOUtils.toString(req.getReader());
        JSONObject bodyJSON = new JSONObject(bodyString);
        
        String name = bodyJSON.getString("identifier");
        
        JCRNodeWrapper consentTypeNode = null;
        if (isSingleNodeName(name)) {
            if (consentTypesNode.hasNode(name)) {
                // consent type already exists, we update the existing properties
                consentTypeNode = consentTypesNode.getNode(name);
            } else {
                // we create a new consent type
                session.checkout(consentTypesNode);
                consentTypeNode = consentTypesNode.addNode(name, "wemnt:consentType");
            }
            
            // get mandatory properties
            consentTypeNode.setProperty("wem:activated", bodyJSON.getBoolean("activated"));
            // Title and description must be objects mapping language codes to text, e.g. {"en":
            // "Newsletter", "fr": "Lettre"}; each key is converted to a locale and gets its own
            // translation node.
            JSONObject title = bodyJSON.getJSONObject("title");
            Iterator titleLanguageIterator = title.keys();
            while (titleLanguageIterator.hasNext()) {
                String titleLanguage = (String)titleLanguageIterator.next();
                Node titleLanguageNode = consentTypeNode.getOrCreateI18N(LanguageCodeConverters.getLocaleFromCode(titleLanguage));
                titleLanguageNode.setProperty("jcr:title", title.getString(titleLanguage));
            }
            
            // get the descriptions per language
            JSONObject description = bodyJSON.getJSONObject("description");
            Iterator descriptionLanguageIterator = description.keys();
            while (descriptionLanguageIterator.hasNext()) {
                String descriptionLanguage = (String)descriptionLanguageIterator.next();
                // A language present in both maps reuses the same translation node, which then
                // holds both jcr:title and jcr:description; languages absent from the body keep
                // whatever they held before.
                Node descriptionLanguageNode = consentTypeNode.getOrCreateI18N(LanguageCodeConverters.getLocaleFromCode(descriptionLanguage));
                descriptionLanguageNode.setProperty("jcr:description", description.getString(descriptionLanguage));
            }
            
            // One save covers the container, the consent type node and every translation node
            // written above.
            session.save();
            
            JSONObject result = new JSONObject();
            return new ActionResult(HttpServletResponse.SC_OK, null, result);
        } else {
            return new ActionResult(HttpServletResponse.SC_BAD_REQUEST, null);
        }
        
        
    }
    
    /**
     * Rejects null, names that are blank after trimming, any name with a slash, and the relative
     * names "." and "..", so the identifier can only name a direct child: "news" passes, while
     * "a/b" or "  " fail.
     */
    private static boolean isSingleNodeName(String name) {
        return name != null && name.trim().length() > 0 && name.indexOf('/') < 0
                && !".".equals(name) && !"..".equals(name);
    }
    
}
