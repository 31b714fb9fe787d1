/*
 * Starts moving one form's stored results into Elasticsearch. It reads the form UUID from the
 * formUUID request parameter and loads that node. It then takes the first descendant of type
 * fcnt:saveToESAction and reads the connection name from the jsonValue property of that node's
 * esconnection child. The connection name, UUID and session go to
 * FormESStorageService.migrateForm. The action replies OK once a save action is found, 500 on a
 * repository error, and BAD_REQUEST when the parameter or the save action is missing.
 */
package org.selveno.modules.forms.elasticsearch.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.forms.elasticsearch.Constants;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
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
 * Handles the migration of the data previously stored in the JCR into the ES storage
 */
public class MigrateJCRToESAction extends Action {
    private static final Logger logger = LoggerFactory.getLogger(MigrateJCRToESAction.class);
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper jcrSessionWrapper, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        try {
            String esConnectionName = null;
            ArrayList<String> formValue = (ArrayList<String>) parameters.get(Constants.FORM_UUID);
            // Only the first value of the parameter is used; an absent or empty value skips
            // everything and ends in the BAD_REQUEST path below.
            if (formValue != null && StringUtils.isNotEmpty(formValue.get(0))) {
                String formUUID = formValue.get(0);
                JCRNodeWrapper form = jcrSessionWrapper.getNodeByIdentifier(formUUID);
                //try and find the elastic search connection
                NodeIterator it = JCRContentUtils.getDescendantNodes(form, "fcnt:saveToESAction");
                // Only the first matching descendant is read; a form with no save-to-Elasticsearch
                // action falls through to BAD_REQUEST.
                if (it.hasNext()) {
                    JCRNodeWrapper esAction = (JCRNodeWrapper) it.next();
                    esConnectionName = esAction.getNode("esconnection").getProperty("jsonValue").getString();
                    if (esConnectionName != null) {
                        //start the migration
                        FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
                        fss.migrateForm(esConnectionName, formUUID, jcrSessionWrapper);
                    }
                    // This is reached whenever a save action exists, so OK is returned even if the
                    // connection name was null and migrateForm was not called.
                    return ActionResult.OK;
                }
            }
        } catch (RepositoryException ex) {
            logger.error("Repository exception occurred while trying to start migration" , ex);
            return new ActionResult(500);
        }
        logger.warn("Failed to start migration");
        return ActionResult.BAD_REQUEST;

    }
}
