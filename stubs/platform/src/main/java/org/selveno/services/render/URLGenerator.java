/* Stand-in of the platform: the base URLs of a render. */
package org.selveno.services.render;

import org.selveno.services.content.JCRNodeWrapper;

public class URLGenerator {

    private final RenderContext context;
    private final Resource resource;

    public URLGenerator(RenderContext context) {
        this(context, null);
    }

    /** The generator of the resource's URLs; it becomes the context's generator. */
    public URLGenerator(RenderContext context, Resource resource) {
        this.context = context;
        this.resource = resource;
        if (resource != null) {
            context.setURLGenerator(this);
        }
    }

    public String getContext() {
        return context.getRequest().getContextPath();
    }

    /** Where files of the current workspace are served, as in /files/live. */
    public String getFiles() {
        return "/files/" + context.getWorkspace();
    }

    /** The render base of the edit workspace in the resource's language, as in /cms/render/default/en. */
    public String getBasePreview() {
        return "/cms/render/default/" + resource.getLocale();
    }

    /** The render base of the live workspace in the resource's language. */
    public String getBaseLive() {
        return "/cms/render/live/" + resource.getLocale();
    }

    /** The resource's path with its extension, as in /sites/acme/home.html. */
    public String getResourcePath() {
        return resource.getNode().getPath() + ".html";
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
