/*
 * Deletes one variant child of a personalized or optimization-test page and keeps the wem:position
 * numbering free of gaps. The variant is named by the first "currentVariant" parameter, and a
 * missing value returns 400. Every position above the deleted one, including the page's own, moves
 * down by one. For example, with the page at 2 and variants at 0, 1 and 3, deleting 1 moves the
 * page to 1 and the variant at 3 to 2. Nodes of other types are left alone, and the result points
 * at the main resource path.
 */
package org.selveno.modules.jexperience.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

public class RemovePageVariant extends Action {

    @Override
    public ActionResult doExecute(final HttpServletRequest httpServletRequest, final RenderContext renderContext,
                                  final Resource resource, final JCRSessionWrapper session, final Map<String, List<String>> parameters,
                                  final URLResolver urlResolver) throws Exception {
        final JCRNodeWrapper pageNode = resource.getNode();
        if (pageNode.isNodeType("wemmix:personalizedPage") || pageNode.isNodeType("wemmix:optimizationTestPage")) {
            final List<String> currentVariantValues = parameters.get("currentVariant");
            if (currentVariantValues ==null || currentVariantValues.isEmpty()) {
                 return new ActionResult(HttpServletResponse.SC_BAD_REQUEST, renderContext.getMainResource().getNode().getPath());
            }
            // The parameter is resolved as a child path under the page.
            final JCRNodeWrapper currentVariant = pageNode.getNode(currentVariantValues.get(0));
            boolean hasPositionProperty = currentVariant.hasProperty("wem:position");
            if(hasPositionProperty){
                long deletedVariantPosition = currentVariant.getProperty("wem:position").getLong();
                // When the deleted variant has a position, the page and every page variant are
                // expected to carry wem:position too, since these reads are unguarded.
                long pageNodePosition = pageNode.getProperty("wem:position").getLong();
                if(pageNodePosition > deletedVariantPosition){
                    pageNode.setProperty("wem:position", pageNodePosition -1);
                }
                // The variant being deleted is in this list too, but its position is not greater
                // than itself, so it is left unchanged.
                List<JCRNodeWrapper> variants =  JCRContentUtils.getChildrenOfType(pageNode, "wemnt:pageVariant");
                for (int i=0; i<variants.size();i++){
                    JCRNodeWrapper variant = session.getNodeByIdentifier(variants.get(i).getIdentifier());
                    long variantPosition = variant.getProperty("wem:position").getLong();
                    if (variantPosition > deletedVariantPosition){
                        variant.setProperty("wem:position", variantPosition -1);
                    }
                }
            }
            // The removal and all renumbering are saved together in a single session save.
            currentVariant.remove();
            session.save();
        }
        return new ActionResult(HttpServletResponse.SC_OK, renderContext.getMainResource().getNode().getPath());
    }
}
