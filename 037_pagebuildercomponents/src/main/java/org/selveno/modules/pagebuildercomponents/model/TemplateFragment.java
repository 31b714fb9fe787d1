package org.selveno.modules.pagebuildercomponents.model;

/**
 * The template fragment a {@link org.selveno.modules.pagebuildercomponents.handlers.Handler} processes attributes
 * for.
 */
public class TemplateFragment {
}
