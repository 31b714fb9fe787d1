/*
 * Walks up from a changed node to the nearest ancestor that carries the jmcmix:hasTemplate mixin.
 * It then flags every node that holds a "contentNode" weak reference to that ancestor for a
 * delayed update. Each such node gets "scheduled" set to now plus timToUpdate minutes and
 * "needUpdate" set to true. The work runs only through executeBackgroundAction; doExecute does
 * nothing.
 */
package org.selveno.modules.mailchimp.action;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PropertyIterator;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.rules.BackgroundAction;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePageTemplateAction  extends Action implements BackgroundAction {
    private static final Logger logger = LoggerFactory.getLogger(UpdatePageTemplateAction.class);
    /**
     * Delay in minutes added to the current time for "scheduled", default 1. For example, with 1 a
     * call at 10:00 schedules the update for 10:01.
     */
    private int timToUpdate = 1;
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        return null;
    }

    @Override
    public void executeBackgroundAction(JCRNodeWrapper node) {
        try {
            // The search starts at the parent, so a mixin on the changed node itself is never
            // checked.
            JCRNodeWrapper parent =node.getParent();
            // Only the first ancestor with the mixin is used; ancestors above it are not examined.
            while(parent!=null) {
                boolean found = false;
                ExtendedNodeType[] mixin = parent.getMixinNodeTypes();
                for (int i = 0; i < mixin.length; i++) {
                    if(mixin[i].getName().equals("jmcmix:hasTemplate")) {
                        PropertyIterator pi = parent.getWeakReferences("contentNode");
                        while (pi.hasNext()) {
                            Node refNode = pi.nextProperty().getParent();
                            Calendar time = Calendar.getInstance();
                            time.add(Calendar.MINUTE, timToUpdate);
                            refNode.setProperty("scheduled", time);
                            refNode.setProperty("needUpdate", true);
                            // Each referencing node is saved on its own, so an exception part-way
                            // through leaves earlier nodes saved and later ones untouched.
                            refNode.getSession().save();
                        }
                        found = true;
                        break;
                    }
                }
                if(found) break;
                parent =parent.getParent();
            }
        } catch (Exception ex) {
            logger.warn("Unable to mark referencing content for update", ex);
        }

    }

    public void setTimToUpdate(int timToUpdate) {
        this.timToUpdate = timToUpdate;
    }

    /**
     * Returns the number of minutes to wait before start updating the referred MailChimp content
     */
    public int getTimToUpdate() {
        return timToUpdate;
    }
}
