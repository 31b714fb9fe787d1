/* Stand-in of the platform: finds the views of node types. */
package org.selveno.services.render.scripting;

import java.util.Set;

import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.render.View;

public interface ScriptResolver {

    Set<View> getViewsSet(ExtendedNodeType nodeType, JCRSiteNode site, String templateType);
}
