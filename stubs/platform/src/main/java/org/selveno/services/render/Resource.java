/* Stand-in of the platform: the node being rendered, with its template type and context configuration. */
package org.selveno.services.render;

import java.util.Locale;

import org.selveno.services.content.JCRNodeWrapper;

public class Resource {

    private final JCRNodeWrapper node;
    private final String templateType;
    private final String template;
    private final String contextConfiguration;

    public Resource(JCRNodeWrapper node, String templateType, String template, String contextConfiguration) {
        this.node = node;
        this.templateType = templateType;
        this.template = template;
        this.contextConfiguration = contextConfiguration;
    }

    public JCRNodeWrapper getNode() {
        return node;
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

    public String getTemplate() {
        return template;
    }

    public String getContextConfiguration() {
        return contextConfiguration;
    }
}
