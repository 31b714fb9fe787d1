/* Stand-in of the platform: what an action answers (status, redirect URL, JSON body). */
package org.selveno.bin;

import org.json.JSONObject;

public class ActionResult {

    public static final ActionResult OK_JSON = new ActionResult(200, null, new JSONObject());
    public static final ActionResult OK = new ActionResult(200);
    public static final ActionResult INTERNAL_ERROR_JSON = new ActionResult(500, null, new JSONObject());
    public static final ActionResult SERVICE_UNAVAILABLE = new ActionResult(503);

    private final int resultCode;
    private final String url;
    private final JSONObject json;

    public ActionResult(int resultCode) {
        this(resultCode, null, null);
    }

    public ActionResult(int resultCode, String url) {
        this(resultCode, url, null);
    }

    /** The URL is absolute, or relative to the render servlet; the stand-in answers it as it is. */
    public ActionResult(int resultCode, String url, boolean absoluteUrl, JSONObject json) {
        this(resultCode, url, json);
    }

    public ActionResult(int resultCode, String url, JSONObject json) {
        this.resultCode = resultCode;
        this.url = url;
        this.json = json;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getJson() {
        return json;
    }
}
