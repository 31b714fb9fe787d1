/* Stand-in of the platform: no view of the asked template type for the node; the host answers 404. */
package org.selveno.services.render;

public class TemplateNotFoundException extends RenderException {

    public TemplateNotFoundException(String message) {
        super(message);
    }
}
