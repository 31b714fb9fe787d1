/* Stand-in of the platform: a module's renderer, registered under its key when the module starts. */
package org.selveno.services.content.nodetypes.renderer;

public interface ModuleChoiceListRenderer extends ChoiceListRenderer {

    String getKey();

    void setKey(String key);
}
