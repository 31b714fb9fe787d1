/* Stand-in of the platform: the base URLs of a render. */
package org.selveno.services.render;

public class URLGenerator {

    private final RenderContext context;

    public URLGenerator(RenderContext context) {
        this.context = context;
    }

    /** The URLs of a render of that resource; the stand-in's URLs do not depend on it. */
    public URLGenerator(RenderContext context, Resource resource) {
        this(context);
    }

    public String getContext() {
        return context.getRequest().getContextPath();
    }

    /** Where files of the current workspace are served, as in /files/live. */
    public String getFiles() {
        return "/files/" + context.getWorkspace();
    }
}
