/*
 * Serves as the base for local-site HTTP actions. It provides a helper that builds the JSON alert
 * payload these actions return instead of an error status.
 */
package org.selveno.modules.localsite.action;

import java.util.Locale;

import org.selveno.bin.Action;
import org.selveno.utils.i18n.Messages;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocalSiteAction extends Action {
    /**
     * Produces {"messageDisplay":{"title":…,"text":…,"messageBoxType":"alert"}}. Both texts are
     * looked up in the resources.local-site-manager bundle for the given locale.
     */
    protected JSONObject getMessage(String titleKey, String key, Locale locale) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject messageObject = new JSONObject();
        messageObject.put("title", Messages.get("resources.local-site-manager", titleKey, locale));
        messageObject.put("text", Messages.get("resources.local-site-manager", key, locale));
        messageObject.put("messageBoxType", "alert");

        jsonObject.put("messageDisplay", messageObject);

        return jsonObject;
    }
}
