/*
 * Wraps a content node in a new container node of a configured type, so that the node becomes the
 * first variant of that container. doExecute rejects areas, references to containers and nodes
 * that already sit above or below a variants node, answering with a localized alert from
 * getErrorResult. Otherwise it creates the container beside the node, points its reference
 * properties at the node, orders it into the node's slot, moves the node inside and saves. The
 * bean setters supply the type, prefixes and optional property, and parentType must be set or
 * every call fails.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.jcr.nodetype.ConstraintViolationException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRReferenceNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.templates.SelvenoModuleAware;
import org.selveno.utils.i18n.ResourceBundles;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddVariantsNode extends Action implements SelvenoModuleAware{
    public static final Logger logger = LoggerFactory.getLogger(AddVariantsNode.class);
    /**
     * Shared success payload, built once: refreshData carrying refreshAll set to true.
     */
    private static final ActionResult ACTION_RESULT;
    private static final String JAHIANT_CONTENTREFERENCE = "jnt:contentReference";
    /**
     * Prepended to the node name before a node name is generated from it, so the container's name
     * differs from the wrapped node's.
     */
    private String parentPrefix = "wemEdit-";
    private String parentDisplayablePrefix;
    private String parentType;
    private String variantProperty;
    private SelvenoTemplatesPackage selvenoTemplatesPackage;

    static {
        JSONObject obj = new JSONObject();
        HashMap<String, String> value = new HashMap<String, String>(1);
        value.put("refreshAll","true");
        try {
            obj.put("refreshData",value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        ACTION_RESULT = new ActionResult(HttpServletResponse.SC_OK, null, obj);
    }

    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session,
                                  Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        // check mandatory parameters
        if (StringUtils.isEmpty(parentType)) {
            logger.error("ERROR: parentType need to be specified on WemEditAction bean definition");
            return ActionResult.INTERNAL_ERROR_JSON;
        }

        // get the resource node. It's the main contribute node we want to add variant for
        JCRNodeWrapper node = resource.getNode();
        // The container is created under this parent, next to the node, so that it can take the
        // node's place in the tree.
        JCRNodeWrapper parent = node.getParent();

        // Erroneous case 1: target wemContainer area using jnt:contentList node type
        if (node.isNodeType("jnt:contentList") && !parent.isNodeType("jnt:contentList")) {
            return getErrorResult("label.error.title", "label.error." + getName() + ".area", renderContext);
        }
        // Erroneous case 2: target a jnt:contentReference content list within wemContainer area
        if (node.isNodeType("jnt:contentReference")) {
            // The cast relies on the jnt:contentReference check above; the error fires when the
            // contextualized node is a wemmix:wemContainer.
            JCRNodeWrapper contentNode = ((JCRReferenceNode) node).getContextualizedNode();
            if (contentNode.isNodeType("wemmix:wemContainer")) {
                return getErrorResult("label.error.title", "label.error." + getName() + ".area", renderContext);
            }
        }
        // Erroneous case 3: an ancestor of the node is already a variants node
        JCRNodeWrapper ancestor = JCRContentUtils.getParentOfType(node, "wemmix:variantsNode");
        if (ancestor != null) {
            return getErrorResult("label.error.title", "label.error.parentAlreadyVariant", renderContext);
        }
        // Erroneous case 4: a descendant of the node is already a variants node
        boolean hasDescendant = JCRContentUtils.getChildrenOfType(node, "wemmix:variantsNode", 1).iterator().hasNext();
        if (hasDescendant) {
            return getErrorResult("label.error.title", "label.error.childAlreadyVariant", renderContext);
        }

        // create new node
        String name = JCRContentUtils.generateNodeName(parentPrefix + node.getName());
        // Keeps the name unique among the parent's children when an earlier container with the
        // same generated name exists.
        name = JCRContentUtils.findAvailableNodeName(parent, name);
        JCRNodeWrapper perso = null;
        try {
            // This exception means the parent does not accept a child of parentType; the error is
            // returned before any save.
            perso = parent.addNode(name,parentType);
        } catch (ConstraintViolationException e) {
            return getErrorResult("label.error.title", "label.error." + getName() + ".constraint", renderContext);
        }

        // The created type decides which property references the original node: the fallback
        // variant for personalized content, the control variant for an optimization test, neither
        // otherwise.
        if (perso.getNodeTypes().contains("wemnt:personalizedContent")) {
            perso.setProperty("wem:fallbackVariant", node);
        } else if (perso.getNodeTypes().contains("wemnt:optimizationTest")) {
            perso.setProperty("wem:controlVariant", node);
        }

        String displayableName = parentDisplayablePrefix + node.getDisplayableName();
        // Caps the title at 100 characters: a 120-character name keeps its first 97 characters
        // plus '...', giving exactly 100.
        if (displayableName.length() > 100) {
            displayableName = StringUtils.substring(displayableName, 0, 97) + "...";
        }
        perso.setProperty("jcr:title", displayableName);

        if (StringUtils.isNotEmpty(variantProperty)) {
            perso.setProperty(variantProperty, node);
        }

        // order perso before node
        if (parent.getPrimaryNodeType().hasOrderableChildNodes()) {
            parent.orderBefore(perso.getName(), node.getName());
        }

        // move node into new personalization node
        String path = node.getPath();
        // The node keeps its own name under the container, and the references set above still
        // point at it after the move.
        session.move(path, perso.getPath() + "/" +node.getName());

        // One save persists the new container, its properties, its position and the move together.
        session.save();

        return ACTION_RESULT;
    }

    /**
     * Builds a 200 response carrying a messageDisplay alert. Title and text are keys looked up in
     * the module's bundle for the UI locale, and ResourceBundle.getString throws on a missing key.
     */
    private ActionResult getErrorResult(String title, String text, RenderContext renderContext) {
        JSONObject obj = new JSONObject();
        HashMap<String, String> value = new HashMap<String, String>();
        ResourceBundle resourceBundle = ResourceBundles.get(selvenoTemplatesPackage, renderContext.getUILocale());
        value.put("title", resourceBundle.getString(title));
        value.put("text", resourceBundle.getString(text));
        value.put("messageBoxType", "alert");

        try {
            obj.put("messageDisplay", value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, obj);
    }

    public void setParentPrefix(String parentPrefix) {
        this.parentPrefix = parentPrefix;
    }

    public void setParentType(String parentType) {
        this.parentType = parentType;
    }

    public void setVariantProperty(String variantProperty) {
        this.variantProperty = variantProperty;
    }

    public void setParentDisplayablePrefix(String parentDisplayablePrefix) {
        this.parentDisplayablePrefix = parentDisplayablePrefix;
    }

    @Override
    public void setSelvenoModule(SelvenoTemplatesPackage selvenoTemplatesPackage) {
        this.selvenoTemplatesPackage = selvenoTemplatesPackage;
    }


}
