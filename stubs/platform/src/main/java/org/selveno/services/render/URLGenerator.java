/* Stand-in of the platform: the base URLs of a render. */
package org.selveno.services.render;

import org.selveno.services.content.JCRNodeWrapper;

public class URLGenerator {

    private final RenderContext context;

    public URLGenerator(RenderContext context) {
        this.context = context;
    }

    public String getContext() {
        return context.getRequest().getContextPath();
    }

    /** Where files of the current workspace are served, as in /files/live. */
    public String getFiles() {
        return "/files/" + context.getWorkspace();
    }

    /**
     * The render URL of the node in the current workspace, in languageCode (the main resource's language when null),
     * with templateType as its extension (as in "html", or "myAction.do").
     */
    public String buildURL(JCRNodeWrapper node, String languageCode, String templateType) {
        return "/cms/render/" + context.getWorkspace() + "/" + (languageCode != null ? languageCode
                : context.getMainResourceLocale()) + node.getPath() + "." + templateType;
    }
}
