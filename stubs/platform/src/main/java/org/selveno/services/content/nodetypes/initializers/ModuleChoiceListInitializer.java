/* Stand-in of the platform: a module's choice-list initializer, found by its key by the content editor. */
package org.selveno.services.content.nodetypes.initializers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;

public interface ModuleChoiceListInitializer {

    List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param,
            List<ChoiceListValue> values, Locale locale, Map<String, Object> context);

    void setKey(String key);

    String getKey();
}
