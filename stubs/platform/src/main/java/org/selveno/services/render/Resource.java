/*
 * Stand-in of the platform: the node being rendered, in a context configuration ("page" for the main resource).
 * The stand-in renders every node with its plain renderer; the template (the view named in the URL) is kept for the
 * filters, the template type is not.
 */
package org.selveno.services.render;

import java.util.Locale;

import org.selveno.services.content.JCRNodeWrapper;

public class Resource {

    public static final String CONFIGURATION_PAGE = "page";


    private final JCRNodeWrapper node;
    private final String template;
    private final String contextConfiguration;

    public Resource(JCRNodeWrapper node, String templateType, String template, String contextConfiguration) {
        this.node = node;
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

    public String getContextConfiguration() {
        return contextConfiguration;
    }
}
