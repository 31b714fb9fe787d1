/*
 * Creates a consent type under the resource node from a JSON request body, or updates it if it
 * exists. doExecute makes sure a "consentTypes" container child exists, reads the body's
 * "identifier" and finds or adds the child of that name. It sets that child's activation flag and
 * writes each language's title and description into its per-locale translation nodes. One save at
 * the end commits all of these together.
 */
package org.selveno.modules.jexperience.actions;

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

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session,
                                  Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper node = resource.getNode();
        JCRNodeWrapper consentTypesNode = null;
        // The node is checked out before a child is added, so adding works when the node is
        // versionable and checked in.
        if (!node.hasNode("consentTypes")) {
            session.checkout(node);
            consentTypesNode = node.addNode("consentTypes", "wemnt:consentTypes");
        } else {
            consentTypesNode = node.getNode("consentTypes");
        }
        String bodyString = IOUtils.toString(req.getReader());
        JSONObject bodyJSON = new JSONObject(bodyString);
        // org.json's getString throws on a missing key, so a missing identifier fails here; the
        // check below turns an empty or whitespace-only one into a 400.
        String name = bodyJSON.getString("identifier");

        JCRNodeWrapper consentTypeNode = null;
        if (name != null && name.trim().length() > 0) {
            // An existing consent type is updated in place; only a new one needs its container
            // checked out before the add.
            if (consentTypesNode.hasNode(name)) {
                consentTypeNode = consentTypesNode.getNode(name);
            } else {
                session.checkout(consentTypesNode);
                consentTypeNode = consentTypesNode.addNode(name, "wemnt:consentType");
            }
            // "activated", "title" and "description" are all required: getBoolean and
            // getJSONObject throw when a key is missing or has the wrong type.
            consentTypeNode.setProperty("wem:activated", bodyJSON.getBoolean("activated"));
            JSONObject title = bodyJSON.getJSONObject("title");
            // Keys are language codes; e.g. {"en":"Analytics","fr":"Analytique"} writes jcr:title
            // into the "en" and "fr" translation nodes, creating them if needed.
            Iterator titleLanguageIterator = title.keys();
            while (titleLanguageIterator.hasNext()) {
                String titleLanguage = (String) titleLanguageIterator.next();
                Node titleLanguageNode = consentTypeNode.getOrCreateI18N(LanguageCodeConverters.getLocaleFromCode(titleLanguage));
                titleLanguageNode.setProperty("jcr:title", title.getString(titleLanguage));
            }

            JSONObject description = bodyJSON.getJSONObject("description");
            Iterator descriptionLanguageIterator = description.keys();
            while (descriptionLanguageIterator.hasNext()) {
                String descriptionLanguage = (String) descriptionLanguageIterator.next();
                // getOrCreateI18N returns the same translation node the title loop may already
                // have created, so title and description for one language end up side by side.
                Node descriptionLanguageNode = consentTypeNode.getOrCreateI18N(LanguageCodeConverters.getLocaleFromCode(descriptionLanguage));
                descriptionLanguageNode.setProperty("jcr:description", description.getString(descriptionLanguage));
            }
            // The response body is an empty JSON object; the client only needs the 200 status.
            session.save();
            JSONObject result = new JSONObject();
            return new ActionResult(HttpServletResponse.SC_OK, null, result);
        } else {
            return new ActionResult(HttpServletResponse.SC_BAD_REQUEST, null);
        }
    }
}
