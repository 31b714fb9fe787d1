/*
 * Handles a request to copy one form's stored results into Elasticsearch. It reads the form UUID
 * from the request parameters, loads that form node, finds the first descendant of type
 * fcnt:saveToESAction, and reads that node's esconnection jsonValue as the connection name. It
 * then passes the connection name, UUID and session to the migrateForm method of the
 * FormESStorageService bean. Missing input or a form without such an action yields BAD_REQUEST,
 * and a repository failure yields 500.
 */
package org.selveno.modules.formfactory.elasticsearch.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.formfactory.elasticsearch.Constants;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action is used to migrate form results from the jcr storage to the elasticsearch storage.
 */
public class MigrateJCRToESAction extends Action {
    private static final Logger logger = LoggerFactory.getLogger(MigrateJCRToESAction.class);

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        try {
            // Each parameter maps to a list of values, and only the first formUUID value is used.
            ArrayList<String> formValue = (ArrayList<String>) parameters.get(Constants.FORM_UUID);
            if (formValue == null || StringUtils.isEmpty(formValue.get(0))) {
                logger.warn("Failed to start migration");
                return ActionResult.BAD_REQUEST;
            }
            String formUUID = formValue.get(0);
            JCRNodeWrapper form = session.getNodeByIdentifier(formUUID);
            NodeIterator it = JCRContentUtils.getDescendantNodes(form, "fcnt:saveToESAction");
            // Only the first save-to-ES action under the form is used; if there is none, control
            // falls through to the BAD_REQUEST at the end.
            if (it.hasNext()) {
                JCRNodeWrapper esAction = (JCRNodeWrapper) it.next();
                String esConnectionName = esAction.getNode("esconnection").getProperty("jsonValue").getString();
                if (esConnectionName != null) {
                    // The storage service is looked up from the Spring context on each call rather
                    // than held in a field.
                    FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
                    fss.migrateForm(esConnectionName, formUUID, session);
                }
                // OK is returned once an action node is found, whether or not migrateForm was
                // called.
                return ActionResult.OK;
            }
        } catch (RepositoryException ex) {
            logger.error("Repository exception occurred while trying to start migration", ex);
            return new ActionResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        logger.warn("Failed to start migration");
        return ActionResult.BAD_REQUEST;
    }
}
