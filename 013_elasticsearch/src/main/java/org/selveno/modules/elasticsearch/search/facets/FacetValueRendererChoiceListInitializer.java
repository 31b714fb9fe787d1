/*
 * Offers every registered choice list renderer name as a choice, ignoring the property definition,
 * parameter, existing values and context passed in.
 */
package org.selveno.modules.elasticsearch.search.facets;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.initializers.ChoiceListValue;
import org.selveno.services.content.nodetypes.renderer.ChoiceListRendererService;

public class FacetValueRendererChoiceListInitializer extends BaseFacetChoiceListInitializer {

    private ChoiceListRendererService choiceListRendererService;

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> values, Locale locale, Map<String, Object> context) {
        // Each renderer name serves as both label and value; the list is sorted before the none
        // entry is added so that entry stays first.
        List<ChoiceListValue> choiceListValues = new LinkedList<>();
        for (String renderer : choiceListRendererService.getRenderers().keySet()) {
            choiceListValues.add(new ChoiceListValue(renderer, renderer));
        }
        Collections.sort(choiceListValues);
        // The none entry carries a null value and a localized label in hyphens, for instance
        // -none- when the message key has no translation.
        choiceListValues.add(0, new ChoiceListValue("-" + getMessage("search.es.facet.choicelist.none", locale, "none") + "-", null));
        return choiceListValues;
    }

    public void setChoiceListRendererService(ChoiceListRendererService choiceListRendererService) {
        this.choiceListRendererService = choiceListRendererService;
    }
}
