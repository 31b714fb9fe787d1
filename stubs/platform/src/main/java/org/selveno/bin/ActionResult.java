/* Stand-in of the platform: what an action answers (status, redirect URL, JSON body). */
package org.selveno.bin;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ActionResult {

    public static final ActionResult OK = new ActionResult(HttpServletResponse.SC_OK);
    public static final ActionResult OK_JSON = new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject());
    public static final ActionResult BAD_REQUEST = new ActionResult(HttpServletResponse.SC_BAD_REQUEST);
    public static final ActionResult INTERNAL_ERROR = new ActionResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    public static final ActionResult INTERNAL_ERROR_JSON = new ActionResult(
            HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, new JSONObject());
    public static final ActionResult SERVICE_UNAVAILABLE = new ActionResult(
            HttpServletResponse.SC_SERVICE_UNAVAILABLE);

    private int resultCode;
    private final String url;
    private boolean absoluteUrl;
    private JSONObject json;

    public ActionResult(int resultCode) {
        this(resultCode, null, null);
    }

    public ActionResult(int resultCode, String url) {
        this(resultCode, url, null);
    }

    public ActionResult(int resultCode, String url, JSONObject json) {
        this.resultCode = resultCode;
        this.url = url;
        this.json = json;
    }

    /** An absolute url is redirected to as given; another is a node path, redirected to the node's page. */
    public ActionResult(int resultCode, String url, boolean absoluteUrl, JSONObject json) {
        this(resultCode, url, json);
        this.absoluteUrl = absoluteUrl;
    }

    public boolean isAbsoluteUrl() {
        return absoluteUrl;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
