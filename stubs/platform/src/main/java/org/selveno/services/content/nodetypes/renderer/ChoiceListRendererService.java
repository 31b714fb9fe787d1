/* Stand-in of the platform: the value renderers by key (the modules' renderers join it when they start; bean choiceListRendererService). */
package org.selveno.services.content.nodetypes.renderer;

import java.util.Map;
import java.util.TreeMap;

public class ChoiceListRendererService {

    private static final ChoiceListRendererService INSTANCE = new ChoiceListRendererService();

    private final Map<String, ChoiceListRenderer> renderers = new TreeMap<>();

    public static ChoiceListRendererService getInstance() {
        return INSTANCE;
    }

    public Map<String, ChoiceListRenderer> getRenderers() {
        return renderers;
    }
}
