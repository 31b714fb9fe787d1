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


    public static final String CONFIGURATION_INCLUDE = "include";

    private JCRNodeWrapper node;
    private final String templateType;
    private String template;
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

    public void setNode(JCRNodeWrapper node) {
        this.node = node;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getNodePath() {
        return node.getPath();
    }
}
