/*
 * Renders a property value holding a node type name as that type's label in the given locale, for
 * display in choice lists. An unknown type name is logged and shown as the raw name, and a null
 * value renders as null. getKey returns whatever was injected through setKey, and null until then.
 */
package org.selveno.modules.elasticsearch.search.facet;

import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.content.nodetypes.renderer.AbstractChoiceListRenderer;
import org.selveno.services.content.nodetypes.renderer.ModuleChoiceListRenderer;
import org.selveno.services.render.RenderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCR Choice list renderer for node types.
 */
public class ContentTypeChoiceListRenderer extends AbstractChoiceListRenderer
        implements ModuleChoiceListRenderer {

    private static final Logger logger = LoggerFactory.getLogger(ContentTypeChoiceListRenderer.class);

    private String key;

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getStringRendering(Locale locale, ExtendedPropertyDefinition propDef,
        Object propertyValue) {
        String label = null;
        if (propertyValue != null) {
            String ntName = propertyValue.toString();
            try {
                // Example: a value "jnt:news" yields the registered type's label for the locale;
                // if the registry has no such type, the catch below keeps "jnt:news" itself.
                label = NodeTypeRegistry.getInstance().getNodeType(ntName).getLabel(locale);
            } catch (NoSuchNodeTypeException e) {
                logger.warn(e.getMessage(), e);
                label = ntName;
            }
        }
        return label;
    }

    @Override
    public String getStringRendering(RenderContext context, JCRPropertyWrapper propertyWrapper)
        throws RepositoryException {
        // Reads the property's value as a string and passes it on with no property definition.
        return getStringRendering(context, null, propertyWrapper.getValue().getString());
    }

    public void setKey(String key) {
        this.key = key;
    }
}
