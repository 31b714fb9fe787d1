/* Stand-in of the platform: the base URLs of a render. */
package org.selveno.services.render;

import javax.servlet.http.HttpServletRequest;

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

    /** The render base of the edit workspace in the resource's language (else the main resource's), as in /cms/render/default/en. */
    public String getBasePreview() {
        return "/cms/render/default/" + locale();
    }

    /** The render base of the live workspace in the resource's language (else the main resource's). */
    public String getBaseLive() {
        return "/cms/render/live/" + locale();
    }

    private Object locale() {
        return resource != null ? resource.getLocale() : context.getMainResourceLocale();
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

    /** Scheme, host and port of the request, as in http://localhost:8080. */
    public String getServer() {
        HttpServletRequest request = context.getRequest();
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    /** The render servlet's base for the current workspace and language, as in /cms/render/live/en. */
    public String getBase() {
        return base(context.getWorkspace());
    }

    /** The stand-in has no edit mode; edit links go to the default workspace's preview. */
    public String getBaseEdit() {
        return base("default");
    }

    private String base(String workspace) {
        return getContext() + "/cms/render/" + workspace + "/" + context.getMainResourceLocale();
    }
}
