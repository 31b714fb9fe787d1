/* Stand-in of the platform: the render servlet, served by the host under /cms/render. */
package org.selveno.bin;

public final class Render {

    private Render() {
    }

    public static String getRenderServletPath() {
        return "/cms/render";
    }
}
