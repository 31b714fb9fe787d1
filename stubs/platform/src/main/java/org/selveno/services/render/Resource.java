/*
 * Stand-in of the platform: the node being rendered, with its template type ("html" for a page, "md" for its
 * Markdown) and template (the view named in the URL), in a context configuration ("page" for the main resource),
 * and the paths its output depends on.
 */
package org.selveno.services.render;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.selveno.services.content.JCRNodeWrapper;

public class Resource {

    public static final String CONFIGURATION_PAGE = "page";


    private final JCRNodeWrapper node;
    private final String templateType;
    private final String template;
    private final String contextConfiguration;
    private final Set<String> dependencies = new LinkedHashSet<>();
    private final Set<String> regexpDependencies = new LinkedHashSet<>();

    public Resource(JCRNodeWrapper node, String templateType, String template, String contextConfiguration) {
        this.node = node;
        this.templateType = templateType;
        this.template = template;
        this.contextConfiguration = contextConfiguration;
    }

    public JCRNodeWrapper getNode() {
        return node;
    }

    public String getPath() {
        return node.getPath();
    }

    public String getTemplate() {
        return template;
    }

    public Locale getLocale() {
        try {
            return node.getSession().getLocale();
        } catch (javax.jcr.RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getContextConfiguration() {
        return contextConfiguration;
    }

    /** Paths whose change makes the output stale (the stand-in caches no output). */
    public Set<String> getDependencies() {
        return dependencies;
    }

    public Set<String> getRegexpDependencies() {
        return regexpDependencies;
    }
}
