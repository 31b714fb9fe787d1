/*
 * Filters action-list renderer that ignores the render context and always returns an empty string.
 */
package org.selveno.modules.contentmanager.actionlists;

import org.selveno.services.render.RenderContext;

public class FiltersActionListRenderer implements ActionListRenderer {

    @Override
    public String renderActionList(RenderContext renderContext) {
        return "";
    }

}
