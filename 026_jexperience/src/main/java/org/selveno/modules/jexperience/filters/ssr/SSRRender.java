/*
 * Result of rendering experiences: the rewritten HTML together with the context recording which
 * experience ids had variants written into it.
 */
package org.selveno.modules.jexperience.filters.ssr;

public class SSRRender {

    private final SSRRenderContext ssrRenderContext;
    private final String outPut;

    public SSRRender(SSRRenderContext ssrRenderContext, String outPut) {
        this.ssrRenderContext = ssrRenderContext;
        this.outPut = outPut;
    }

    public SSRRenderContext getSsrRenderContext() {
        return ssrRenderContext;
    }

    public String getOutPut() {
        return outPut;
    }

}
