/*
 * Builds the JSON read by a consent type editor. "availableLanguages" lists the site's active live
 * languages and "activeContentLanguage" gives the main resource's locale, both labelled in the UI
 * locale. "consentTypes" has one entry per child of the "consentTypes" node, with its activation
 * flag, its name as identifier, and titles and descriptions keyed by locale. This is the same
 * shape the create/update action reads. Nothing is written, and a missing container gives an empty
 * array.
 */
package org.selveno.modules.jexperience.actions;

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
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session,
                                  Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject jsonObject = new JSONObject();
        JCRNodeWrapper node = resource.getNode();

        JCRSiteNode siteNode = node.getResolveSite();
        List<Locale> availableLiveLocales = siteNode.getActiveLiveLanguagesAsLocales();
        JSONArray availableLanguages = new JSONArray();

        for (Locale availableLiveLocale : availableLiveLocales) {
            JSONObject availableLanguage = getJSONLanguageFromLocale(renderContext.getUILocale(), availableLiveLocale);
            availableLanguages.put(availableLanguage);
        }
        jsonObject.put("availableLanguages", availableLanguages);

        jsonObject.put("activeContentLanguage", getJSONLanguageFromLocale(renderContext.getUILocale(), renderContext.getMainResourceLocale()));

        JSONArray consentTypes = new JSONArray();
        // Unlike the write actions, a missing container is not created here; the result is just an
        // empty array.
        if (node.hasNode("consentTypes")) {
            JCRNodeWrapper consentTypesNode = node.getNode("consentTypes");
            JCRNodeIteratorWrapper childNodeIterator = consentTypesNode.getNodes();
            for (JCRNodeWrapper childNode : childNodeIterator) {
                JSONObject consentType = new JSONObject();
                // Each child is expected to have "wem:activated"; it is read without a hasProperty
                // check.
                JCRPropertyWrapper property = childNode.getProperty("wem:activated");
                consentType.put("activated", property.getBoolean());
                consentType.put("identifier", childNode.getName());
                JSONObject titles = new JSONObject();
                JSONObject descriptions = new JSONObject();
                // Only locales that have translation data are visited. A locale with a title and
                // no description adds to "title" only.
                for (Locale locale : childNode.getExistingLocales()) {
                    Node localeNode = childNode.getI18N(locale);
                    if (localeNode == null) {
                        continue;
                    }
                    if (localeNode.hasProperty("jcr:title")) {
                        // Keys use Locale.toString, e.g. "en" or "en_US", which matches the codes
                        // the create/update action converts back into locales.
                        titles.put(locale.toString(), localeNode.getProperty("jcr:title").getString());
                    }
                    if (localeNode.hasProperty("jcr:description")) {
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
     * The label is language, then country in brackets when there is one, then the code, all in the
     * UI locale; e.g. with an English UI, fr_CA gives "French (Canada) (fr_CA)" and de gives
     * "German (de)".
     */
    private JSONObject getJSONLanguageFromLocale(Locale uiLocale, Locale locale) throws JSONException {
        JSONObject availableLanguage = new JSONObject();
        availableLanguage.put("key", locale.toString());
        availableLanguage.put("displayName", locale.getDisplayLanguage(uiLocale) +
                (!locale.getDisplayCountry(uiLocale).isEmpty() ? " (" + locale.getDisplayCountry(uiLocale) + ")" : "") + " (" + locale.toString() + ")");
        return availableLanguage;
    }
}
