/*
 * Stores a submitted form's results in Elasticsearch. The action reads the connection name from
 * the jsonValue property of the resource node's esconnection child. It passes that name, together
 * with the request, session and parameters, to FormESStorageService.storeResults. Through
 * ApiBackendType it reports its backend as ELASTICSEARCH. On failure it returns HTTP 500 with a
 * JSON body built by getAnswer.
 */
package org.selveno.modules.forms.elasticsearch.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.forms.api.ApiBackendType;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveToESAction extends Action implements ApiBackendType {

    private static final Logger logger = LoggerFactory.getLogger(SaveToESAction.class);

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        try {
            Node actionNode = resource.getNode();
            String esConnection = actionNode.getNode("esconnection").getProperty("jsonValue").getString();
            if (esConnection != null) {
                FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
                // OK is returned as soon as storeResults returns; exceptions other than
                // RepositoryException are not caught and leave doExecute.
                fss.storeResults(esConnection,req, jcrSessionWrapper, parameters);
                return ActionResult.OK;
            } else {
                return new ActionResult(500, null, getAnswer("Not found ES connection"));
            }
        } catch (RepositoryException e) {
            logger.error("RepositoryException on node {} : " + e.getMessage(), e);
            return new ActionResult(500, null, getAnswer(e.getMessage()));
        }
    }

    @Override
    public String getBackendType() {
        return org.selveno.modules.forms.elasticsearch.Constants.BACKEND_TYPE;
    }

    /**
     * Builds the error body using org.json append, which places each value in a JSON array under
     * its key. The result is therefore like
     * {"actionName":["saveToES"],"status":["error"],"code":[304],"message":["The results were not
     * saved in the Elasticsearch because of:Not found ES connection"]}. The code inside the body
     * is 304 while the HTTP status is 500, and no space separates the colon from msg.
     */
    private JSONObject getAnswer(String msg) throws JSONException {
        JSONObject jsonAnswer = new JSONObject();
        jsonAnswer.append("actionName", "saveToES");
        jsonAnswer.append("status", "error");
        jsonAnswer.append("code", 304);
        jsonAnswer.append("message", "The results were not saved in the Elasticsearch because of:" + msg);
        return jsonAnswer;
    }
}
