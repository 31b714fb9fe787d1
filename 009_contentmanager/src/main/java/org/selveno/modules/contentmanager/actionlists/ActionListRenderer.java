/*
 * Contract for turning a render context into action-list markup, returned as a string.
 */
package org.selveno.modules.contentmanager.actionlists;

import org.selveno.services.render.RenderContext;

public interface ActionListRenderer {

    String renderActionList(RenderContext renderContext);

}
