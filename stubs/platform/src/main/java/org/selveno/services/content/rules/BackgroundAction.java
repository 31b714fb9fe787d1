/* Stand-in of the platform: an action that a rule runs on a node in the background, by name. */
package org.selveno.services.content.rules;

import org.selveno.services.content.JCRNodeWrapper;

public interface BackgroundAction {

    String getName();

    void executeBackgroundAction(JCRNodeWrapper node);
}
