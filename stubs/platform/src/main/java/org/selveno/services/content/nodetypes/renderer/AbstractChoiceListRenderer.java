/* Stand-in of the platform: base of the renderers; in a render, the label is the one of the page's language. */
package org.selveno.services.content.nodetypes.renderer;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.render.RenderContext;

public abstract class AbstractChoiceListRenderer implements ChoiceListRenderer {

    @Override
    public String getStringRendering(RenderContext context, ExtendedPropertyDefinition propDef, Object propertyValue) throws RepositoryException {
        return getStringRendering(context.getMainResourceLocale(), propDef, propertyValue);
    }

    /** The label as the object's displayName. */
    @Override
    public Map<String, Object> getObjectRendering(RenderContext context, ExtendedPropertyDefinition propDef, Object propertyValue) throws RepositoryException {
        Map<String, Object> rendering = new HashMap<>();
        rendering.put("displayName", getStringRendering(context, propDef, propertyValue));
        return rendering;
    }
}
