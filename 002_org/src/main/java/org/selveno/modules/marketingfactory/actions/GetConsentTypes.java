/*
 * Returns as JSON the data for listing consent types: the site's active live languages, the
 * current content language, and each consent type under the resource node's "consentTypes" child.
 * Each consent type carries its activated flag, its node name as identifier, and title and
 * description maps keyed by locale. Language names are given in the UI locale, so the same data
 * reads differently for users with different UI languages.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Node;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConsentTypes extends Action {
    
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        
        // Response shape: {availableLanguages: [...], activeContentLanguage: {...}, consentTypes:
        // [...]}.
        JSONObject jsonObject = new JSONObject();
        
        // languages
        JCRNodeWrapper node = resource.getNode();
        JCRSiteNode siteNode = node.getResolveSite();
        // Only live languages that are active on the resolved site are listed, in the order the
        // site returns them.
        List<Locale> availableLiveLocales = siteNode.getActiveLiveLanguagesAsLocales();
        JSONArray availableLanguages = new JSONArray();
        for (Locale availableLiveLocale : availableLiveLocales) {
            JSONObject availableLanguage = getJSONLanguageFromLocale(renderContext.getUILocale(), availableLiveLocale);
            availableLanguages.put(availableLanguage);
        }
        jsonObject.put("availableLanguages", availableLanguages);
        // The active content language is the main resource locale, which this code does not check
        // against the listed live languages.
        jsonObject.put("activeContentLanguage", getJSONLanguageFromLocale(renderContext.getUILocale(), renderContext.getMainResourceLocale()));
        
        // get consent types
        JSONArray consentTypes = new JSONArray();
        // Without a container the consentTypes array stays empty instead of failing, so reading
        // works before any consent type has been created.
        if (node.hasNode("consentTypes")) {
            JCRNodeWrapper consentTypesNode = node.getNode("consentTypes");
            JCRNodeIteratorWrapper childNodeIterator = consentTypesNode.getNodes();
            for (JCRNodeWrapper childNode : childNodeIterator) {
                
                // consent type
                JSONObject consentType = new JSONObject();
                
                // is consent type active ?
                JCRPropertyWrapper property = childNode.getProperty("wem:activated");
                consentType.put("activated", property.getBoolean());
                
                // set object identifier (node name)
                consentType.put("identifier", childNode.getName());
                
                JSONObject titles = new JSONObject();
                JSONObject descriptions = new JSONObject();
                
                // Only locales that already have translation data are visited, and a null
                // translation node is skipped; a locale with only a title gets an entry in titles
                // but none in descriptions, so the two maps can have different keys.
                for (Locale locale : childNode.getExistingLocales()) {
                    Node localeNode = childNode.getI18N(locale);
                    if (localeNode == null) {
                        continue;
                    }
                    if(localeNode.hasProperty("jcr:title")){
                        // Keys use Locale.toString, e.g. "en" or "fr_CA", the same form as the key
                        // field in availableLanguages.
                        titles.put(locale.toString(), localeNode.getProperty("jcr:title").getString());
                    }
                    if(localeNode.hasProperty("jcr:description")){
                        descriptions.put(locale.toString(), localeNode.getProperty("jcr:description").getString());
                
                    }
                }
                
                consentType.put("title", titles);
                consentType.put("description", descriptions);
                
                consentTypes.put(consentType);
            }
        }
        
        jsonObject.put("consentTypes", consentTypes);
        
        return new ActionResult(HttpServletResponse.SC_OK, null, jsonObject);
    }
    
    /**
     * Builds {key, displayName}: for locale fr and UI locale en, key is "fr" and displayName is
     * "French", taken from the JDK's locale data.
     */
    private JSONObject getJSONLanguageFromLocale(Locale uiLocale, Locale locale) throws JSONException{
        
        JSONObject availableLanguage = new JSONObject();
        availableLanguage.put("key", locale.toString());
        
        availableLanguage.put("displayName", locale.getDisplayLanguage(uiLocale));
        
        return availableLanguage;
        
    }
}
