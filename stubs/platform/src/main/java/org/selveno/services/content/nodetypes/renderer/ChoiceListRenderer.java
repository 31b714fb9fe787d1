/* Stand-in of the platform: renders a property's value as a label (string) or as an object of named values. */
package org.selveno.services.content.nodetypes.renderer;

import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.render.RenderContext;

public interface ChoiceListRenderer {

    String getStringRendering(RenderContext context, ExtendedPropertyDefinition propDef, Object propertyValue) throws RepositoryException;

    String getStringRendering(Locale locale, ExtendedPropertyDefinition propDef, Object propertyValue) throws RepositoryException;

    String getStringRendering(RenderContext context, JCRPropertyWrapper propertyWrapper) throws RepositoryException;

    Map<String, Object> getObjectRendering(RenderContext context, ExtendedPropertyDefinition propDef, Object propertyValue) throws RepositoryException;
}
