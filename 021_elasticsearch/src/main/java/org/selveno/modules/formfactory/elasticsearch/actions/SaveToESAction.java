/*
 * Form action that stores one submission in Elasticsearch. The node of the executed resource has
 * an esconnection child whose jsonValue names the connection. That name, the request, the session
 * and the parameters go to the storeResults method of the FormESStorageService bean. On failure it
 * answers 500 with a JSON body built by getAnswer, and getBackendType reports ELASTICSEARCH from
 * Constants.
 */
package org.selveno.modules.formfactory.elasticsearch.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.formfactory.api.ApiBackendType;
import org.selveno.modules.formfactory.elasticsearch.Constants;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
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
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        try {
            Node actionNode = resource.getNode();
            // A missing esconnection child or jsonValue property throws a RepositoryException
            // subclass, which the catch below turns into a 500 with the exception message.
            String esConnection = actionNode.getNode("esconnection").getProperty("jsonValue").getString();

            if (esConnection != null){
                FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
                // Success is reported as soon as storeResults returns; any exception it throws
                // other than RepositoryException propagates out of doExecute.
                fss.storeResults(esConnection, req, session, parameters);
                return ActionResult.OK;
            }

            return new ActionResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, getAnswer("Not found ES connection"));
        } catch (RepositoryException e) {
            logger.error("RepositoryException on node {} : "+e.getMessage(), e);
            return new ActionResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, getAnswer(e.getMessage()));
        }
    }

    @Override
    public String getBackendType() {
        return Constants.BACKEND_TYPE;
    }

    /**
     * The org.json append method wraps each value in a JSONArray, so every key holds a one-element
     * array; for example, status becomes ["error"]. The code entry carries 304 (SC_NOT_MODIFIED),
     * apart from the 500 status set on the ActionResult.
     */
    private JSONObject getAnswer(String msg) throws JSONException {
        JSONObject jsonAnswer = new JSONObject();
        jsonAnswer.append("actionName", "saveToES");
        jsonAnswer.append("status", "error");
        jsonAnswer.append("code", HttpServletResponse.SC_NOT_MODIFIED);
        jsonAnswer.append("message", "The results were not saved in the Elasticsearch because of:" + msg);
        return jsonAnswer;
    }
}
