package org.selveno.modules.jexperience.actions;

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
import org.selveno.services.content.JCRPropertyWrapper;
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

/**
 * Action used to add a new variant by wrapping a node into a new parent container.
 * <p/>
 * This action has 3 properties
 * <code>parentType</code> and <code>parentPrefix</code> to customize the wrapper node and <code>parentDisplayablePrefix
 * </code>
 * to customize
 * the displayable name of the wrapper node.
 */
public class AddVariantsNode extends Action implements SelvenoModuleAware {

    public static final Logger logger = LoggerFactory.getLogger(AddVariantsNode.class);
    /**
     * When substitution is done, this is the result expected by the JS.
     */
    private static final ActionResult ACTION_RESULT;
    private static final String JAHIANT_CONTENTREFERENCE = "jnt:contentReference";

    static {
        // Built once and shared by every successful call. refreshData.refreshAll tells the client
        // to reload everything.
        JSONObject obj = new JSONObject();
        HashMap<String, String> value = new HashMap<>(1);
        value.put("refreshAll", "true");

        try {
            obj.put("refreshData", value);
        } catch (JSONException e) {
            /* Should not happen, since we define the string */
            throw new IllegalArgumentException(e);
        }

        ACTION_RESULT = new ActionResult(HttpServletResponse.SC_OK, null, obj);
    }

    /**
     * Prefix used to name the parent node
     */
    private String parentPrefix = "wemEdit-";
    /**
     * Prefix added to the displayable name of the parent
     */
    private String parentDisplayablePrefix;
    /**
     * NodeType of the parent node created
     */
    private String parentType;
    /**
     * Used to load resource bundle and localize the error messages.
     */
    private SelvenoTemplatesPackage selvenoTemplatesPackage;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        // parentType has no default, and addNode below cannot work without it, so the action stops
        // here with a JSON error.
        if (StringUtils.isEmpty(parentType)) {
            logger.error("ERROR: parentType need to be specified on WemEditAction bean definition");
            return ActionResult.INTERNAL_ERROR_JSON;
        }

        final JCRNodeWrapper node = resource.getNode();
        JCRNodeWrapper parent = node.getParent();

        /* Top-level lists and references to containers cannot be wrapped */
        if (node.isNodeType("jnt:contentList") && !parent.isNodeType("jnt:contentList")) {
            // Error keys are built from the action name, e.g. "label.error.<name>.area", so each
            // action bean needs its own bundle entries.
            return getErrorResult("label.error.title", "label.error." + this.getName() + ".area", renderContext);
        } else if (node.isNodeType(JAHIANT_CONTENTREFERENCE) && ((JCRReferenceNode) node).getContextualizedNode().isNodeType("wemmix:wemContainer")) {
            return getErrorResult("label.error.title", "label.error." + this.getName() + ".area", renderContext);
        }
        // With the default prefix, a node named "banner" gives "wemEdit-banner".
        // findAvailableNodeName changes that if a sibling already uses the name.
        String name = JCRContentUtils.generateNodeName(this.parentPrefix + node.getName());
        name = JCRContentUtils.findAvailableNodeName(parent, name);
        JCRNodeWrapper perso;

        try {
            // The mixin is saved on its own, so it stays on the parent even if addNode then fails
            // with a constraint violation. The catch covers both addMixin and addNode.
            if (!parent.isNodeType("wemmix:parentContainer")) {
                parent.addMixin("wemmix:parentContainer");
                session.save();
            }
            perso = parent.addNode(name, this.parentType);
        } catch (ConstraintViolationException e) {
            return getErrorResult("label.error.title", "label.error." + this.getName() + ".constraint", renderContext);
        }

        /* Add correct displayable name */
        String displayableName = this.parentDisplayablePrefix + node.getDisplayableName();

        /* Truncate displayable name to 100 characters */
        if (displayableName.length() > 100) {
            // A 150-character name becomes its first 97 characters plus "...", which is exactly
            // 100.
            displayableName = StringUtils.substring(displayableName, 0, 97) + "...";
        }

        perso.setProperty("jcr:title", displayableName);
        // The wrapper references the original node as its control variant.
        perso.setProperty("wem:controlVariant", node);

        if (node.isNodeType("wemmix:editItem")) {
            /* Add wemmix:editItem to parent container */
            perso.addMixin("wemmix:editItem");
            /* Transfer wem:jsonFilter property to parent */
            if (node.hasProperty("wem:jsonFilter")) {
                // The property is moved, not shared: it is copied to the wrapper and then removed
                // from the node. wem:tab below is handled the same way.
                final JCRPropertyWrapper jsonFilterProp = node.getProperty("wem:jsonFilter");
                perso.setProperty("wem:jsonFilter", jsonFilterProp.getValue());
                jsonFilterProp.remove();
            }
            /* Transfer wem:tab property to parent */
            if (node.hasProperty("wem:tab")) {
                final JCRPropertyWrapper tabProp = node.getProperty("wem:tab");
                perso.setProperty("wem:tab", tabProp.getValue());
                tabProp.remove();
            }
        }

        // The wrapper is placed where the original sat among its siblings before the original
        // moves into it. This is skipped when the parent's type does not order its children.
        if (parent.getPrimaryNodeType().hasOrderableChildNodes()) {
            parent.orderBefore(perso.getName(), node.getName());
        }

        final String path = node.getPath();
        // The node keeps its own name inside the wrapper, e.g. .../wemEdit-banner/banner.
        session.move(path, perso.getPath() + "/" + node.getName());

        // One save commits the wrapper, its properties, the ordering and the move together.
        session.save();

        return ACTION_RESULT;
    }

    /**
     * Errors are sent with status 200 and a messageDisplay alert for the client to show. The keys
     * are looked up in this module's bundle for the UI locale, and a missing key throws
     * MissingResourceException.
     */
    private ActionResult getErrorResult(String title, String text, RenderContext renderContext) {
        JSONObject obj = new JSONObject();
        HashMap<String, String> value = new HashMap<>();

        ResourceBundle resourceBundle = ResourceBundles.get(this.selvenoTemplatesPackage, renderContext.getUILocale());

        value.put("title", resourceBundle.getString(title));
        value.put("text", resourceBundle.getString(text));
        value.put("messageBoxType", "alert");

        try {
            obj.put("messageDisplay", value);
        } catch (JSONException e) {
            /* Should not happen, since we define the string */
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

    public void setParentDisplayablePrefix(String parentDisplayablePrefix) {
        this.parentDisplayablePrefix = parentDisplayablePrefix;
    }

    /**
     * getErrorResult needs this package to load the bundle.
     */
    @Override
    public void setSelvenoModule(SelvenoTemplatesPackage selvenoTemplatesPackage) {
        this.selvenoTemplatesPackage = selvenoTemplatesPackage;

    }
}
