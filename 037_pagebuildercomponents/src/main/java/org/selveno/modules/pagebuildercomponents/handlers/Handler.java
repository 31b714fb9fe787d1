/*
 * Declares a callback that applies one parsed Jericho HTML attribute to a template fragment.
 */
package org.selveno.modules.pagebuildercomponents.handlers;

import net.htmlparser.jericho.Attribute;

import org.selveno.modules.pagebuildercomponents.model.TemplateFragment;

public interface Handler {
    void handle(TemplateFragment metadata, Attribute attribute);
}
