/*
 * Removes a personalization or optimization wrapper node while keeping one of its variants in its
 * place. A node locked by another owner gets a lock message instead, and a node that is not of the
 * configured parent type is left alone. With no children the wrapper is simply removed. Otherwise
 * the variant named by the configured default-variant property, or else the first child, is moved
 * up to the wrapper's parent, placed at the wrapper's position, and the wrapper is deleted, with
 * one save at the end.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.i18n.ResourceBundles;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveVariantsNode extends Action {
    public static final Logger logger = LoggerFactory.getLogger(RemoveVariantsNode.class);

    /**
     * Shared reply built once at class load; it asks the client to refresh all data after a
     * removal.
     */
    private static final ActionResult ACTION_RESULT;

    static {
        JSONObject obj = new JSONObject();
        HashMap<String, String> value = new HashMap<>(1);
        value.put("refreshAll", "true");
        try {
            obj.put("refreshData", value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        ACTION_RESULT = new ActionResult(200, null, obj);
    }

    /**
     * Both fields come through the setters and must be set before doExecute runs, since they are
     * used as a node type name and as a property name.
     */
    private String parentType;
    private String defaultVariant;

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    public void setDefaultVariant(String defaultVariant) {
        this.defaultVariant = defaultVariant;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {
        JCRNodeWrapper optimizationNode = resource.getNode();
        JCRNodeWrapper parent = optimizationNode.getParent();
        // A lock held by the node's own user does not block; any other owner yields a 200 reply
        // with an alert message naming that owner, and nothing is changed.
        if (optimizationNode.isLocked() && !optimizationNode.getLockOwner().equals(optimizationNode.getUser().getName())) {
            JSONObject obj = new JSONObject();
            HashMap<String, String> value = new HashMap<>(1);
            value.put("title",
                    ResourceBundles.getInternal(renderContext.getUILocale()).getString("label.lock"));
            value.put("text",
                    resource.getNode().getName() + ResourceBundles.getInternal(renderContext.getUILocale()).getString("label.gwt.error.locked.by") + " " + optimizationNode.getLockOwner());
            value.put("messageBoxType", "alert");
            try {
                obj.put("messageDisplay", value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return new ActionResult(200, null, obj);
        }

        logger.debug("Deleting optimization test '{}' ...", optimizationNode.getDisplayableName());

        // A type mismatch returns plain OK, without the refresh request.
        if (!optimizationNode.isNodeType(parentType)) {
            logger.warn("Can't delete personalization/optimization test, because node is not type of " + parentType);
            return ActionResult.OK;
        }

        JCRNodeIteratorWrapper childs = optimizationNode.getNodes();
        if (childs.getSize() == 0) {
            optimizationNode.remove();
            logger.debug("No variants found for personalization/optimization, remove the personalization/optimization node");
            session.save();
        } else {
            if (optimizationNode.hasProperty(defaultVariant)) {
                // The default-variant property is a reference, and getNode resolves it to the
                // variant node that survives.
                replaceVariantAndDeleteOptimization((JCRNodeWrapper) optimizationNode.getProperty(defaultVariant).getNode(), optimizationNode, parent, session);
                logger.debug("Control variant found for personalization/optimization test, replace the control variant and delete optimization test node");
            } else if (childs.getSize() > 0) {
                // Without that property the first child from the iterator is kept, whatever the
                // number of children.
                replaceVariantAndDeleteOptimization((JCRNodeWrapper) childs.next(), optimizationNode, parent, session);
                logger.debug("No control variant found for personalization/optimization test, but only one variant present, replace the single variant and delete optimization test node");
            }

            session.save();
        }

        return ACTION_RESULT;
    }

    private void replaceVariantAndDeleteOptimization(JCRNodeWrapper variant, JCRNodeWrapper optimizationTest, JCRNodeWrapper optimizationTestParent, JCRSessionWrapper sessionWrapper)
            throws RepositoryException {
        // The variant keeps its name at the new location; in a parent with orderable children it
        // is then placed before the test node so it takes the test's place, which is why the
        // removal comes last.
        sessionWrapper.move(variant.getPath(), optimizationTestParent.getPath() + "/" + variant.getName());
        if (optimizationTestParent.getPrimaryNodeType().hasOrderableChildNodes()) {
            optimizationTestParent.orderBefore(variant.getName(), optimizationTest.getName());
        }
        optimizationTest.remove();
    }
}
